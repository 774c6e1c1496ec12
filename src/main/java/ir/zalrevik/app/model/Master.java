/*
 * Generic Gson envelope: a Result flag and a Message wrap a Content payload whose type each
 * subclass fixes.
 */
package ir.zalrevik.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Master<T> implements Serializable {

    @SerializedName("Result")
    public boolean isResult;

    @SerializedName("Message")
    public String message;

    @SerializedName("Content")
    public T content;

}
