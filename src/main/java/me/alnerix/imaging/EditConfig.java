/*
 * Holds the editor's options (the tool to preselect, a crop aspect ratio written as "w:h", and a
 * list of limit strings) and carries them between components as a Parcelable. The parcel
 * constructor reads the fields in the same order that writeToParcel writes them: limits, then
 * autoSelected, then cropAspectRatio. getAutoSelected turns numeric codes into tool names.
 * convertCropRatio turns the ratio string into a height-over-width float, or -1 when it cannot be
 * used.
 */
package me.alnerix.imaging;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class EditConfig implements Parcelable {

    private String autoSelected;
    /**
     * Starts as an empty string, so convertCropRatio returns -1 until a ratio is set.
     */
    private String cropAspectRatio = "";

    private List<String> limits;

    public EditConfig() {
    }

    protected EditConfig(Parcel in) {
        limits = new ArrayList<>();
        // Reads into a new list, so a parcel written with a null list still gives a non-null field
        // here.
        in.readList(limits, Integer.class.getClassLoader());
        autoSelected = in.readString();
        cropAspectRatio = in.readString();
    }

    public List<String> getLimits() {
        // When the field is null, each call returns a new empty list, so anything added to that
        // list is not kept.
        return limits == null ? new ArrayList<String>() : limits;
    }

    public void setLimits(List<String> limits) {
        this.limits = limits;
    }

    public String getAutoSelected() {
        // Codes "0", "1" and "2" map to DOODLE, TEXT and CROP. Any other value is returned
        // upper-cased, so "crop" also gives "CROP". A null value stays null.
        if (autoSelected != null) {
            if ("0".equals(autoSelected)) {
                return "DOODLE";
            } else if ("1".equals(autoSelected)) {
                return "TEXT";
            } else if ("2".equals(autoSelected)) {
                return "CROP";
            } else {
                return autoSelected.toUpperCase();
            }
        }
        return null;
    }

    public void setAutoSelected(String autoSelected) {
        this.autoSelected = autoSelected;
    }

    public String getCropAspectRatio() {
        return cropAspectRatio;
    }

    public void setCropAspectRatio(String cropAspectRatio) {
        this.cropAspectRatio = cropAspectRatio;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the parcel constructor, or the fields come
        // back swapped.
        dest.writeList(limits);
        dest.writeString(autoSelected);
        dest.writeString(cropAspectRatio);
    }

    public static final Creator<EditConfig> CREATOR = new Creator<EditConfig>() {
        @Override
        public EditConfig createFromParcel(Parcel in) {
            return new EditConfig(in);
        }

        @Override
        public EditConfig[] newArray(int size) {
            return new EditConfig[size];
        }
    };

    /**
     * Returns -1 when the string is empty, does not split into exactly two parts, has an empty
     * side, has a zero side, or has a side that is not an integer. In the last case the
     * NumberFormatException is caught and printed. For example, "16:9" gives 9 / 16 = 0.5625.
     */
    public float convertCropRatio() {
        if (!TextUtils.isEmpty(cropAspectRatio)) {
            String[] value = cropAspectRatio.split(":");
            if (value.length == 2) {
                try {
                    String widthString = value[0];
                    String heightString = value[1];
                    if (TextUtils.isEmpty(widthString) || TextUtils.isEmpty(heightString)) {
                        return -1;
                    }
                    int width = Integer.parseInt(widthString);
                    int height = Integer.parseInt(heightString);
                    if (width == 0 || height == 0) {
                        return -1;
                    }
                    // Multiplying by 1f makes this a float division; without it, "16:9" would give
                    // 0.
                    return height * 1f / width;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }
}
