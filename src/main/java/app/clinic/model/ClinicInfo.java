/*
 * Holds a clinic id and description that never change after construction. Gson maps them from the
 * clinic_id and clinic_description keys, and the object can be passed in an Android Parcel.
 */
package app.clinic.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Model holding information about a specific clinic.
 */
public class ClinicInfo implements Parcelable {

    @SerializedName("clinic_id")
    public final String clinicId;

    @SerializedName("clinic_description")
    public final String clinicDescription;

    public ClinicInfo(String clinicId, String clinicDescription) {
        this.clinicId = clinicId;
        this.clinicDescription = clinicDescription;
    }

    /**
     * Reads the two strings in the order writeToParcel writes them, id then description; changing
     * either order would swap the fields.
     */
    public static final transient Creator<ClinicInfo> CREATOR = new Creator<ClinicInfo>() {
        @Override
        public ClinicInfo createFromParcel(Parcel in) {
            return new ClinicInfo(in.readString(), in.readString());
        }

        @Override
        public ClinicInfo[] newArray(int size) {
            return new ClinicInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.clinicId);
        dest.writeString(this.clinicDescription);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
