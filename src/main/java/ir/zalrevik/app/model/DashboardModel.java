/*
 * Gson mapping of a dashboard response: the shared Master envelope wraps a Dashboard content
 * object, which holds a list of menu entries (text plus URL) and one block of update details.
 */
package ir.zalrevik.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class DashboardModel extends Master<DashboardModel.Dashboard> implements Serializable {

    public class Dashboard implements Serializable {

        @SerializedName("MenuItems")
        public List<MenuItem> menuItemList;

        @SerializedName("Update")
        public Update update;

    }

    public class MenuItem implements Serializable {

        @SerializedName("Text")
        public String text;

        @SerializedName("Url")
        public String url;

    }

    public class Update implements Serializable {

        @SerializedName("Url")
        public String url;

        /**
         * Gson reads Version into a float, so the JSON must hold a number such as 1.5 here.
         */
        @SerializedName("Version")
        public float version;

        @SerializedName("IsRequired")
        public boolean isRequired;

        @SerializedName("Description")
        public String description;

    }

}
