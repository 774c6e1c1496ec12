/*
 * Gson mapping of a code-validation response whose content lists targets, each pairing an image
 * URL with a video URL.
 */
package ir.zalrevik.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class ValidateCodeModel extends Master<ValidateCodeModel.Content> implements Serializable {

    public class Content implements Serializable {

        @SerializedName("Targets")
        public List<Target> targetList;

    }

    public static class Target implements Serializable {

        @SerializedName("TargetUrl")
        public String imageUrl;

        @SerializedName("ResultUrl")
        public String videoUrl;

        /**
         * These three fields have no SerializedName, so Gson matches them by field name, and
         * nothing in this model sets them.
         */
        public File imageDownloadedFile;
        public File videoDownloadedFile;
        public String imageSavedName;

        /**
         * TargetUrl maps to imageUrl and ResultUrl maps to videoUrl, so the arguments follow that
         * order.
         */
        public Target(String imageUrl, String videoUrl) {
            this.imageUrl = imageUrl;
            this.videoUrl = videoUrl;
        }

    }

}
