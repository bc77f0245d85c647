/*
 * Represents one consent record for a named maker. Gson reads it from the name, required, consent
 * and date keys, and it can be passed as a Parcel. buildDialogText matches name against three
 * fixed names, so only those get real dialog texts. Any other name, null included, gets seven
 * empty strings. Name and required are final, while consent and date can be reassigned after
 * creation. equals and hashCode both use all four fields.
 */
package app.clinic.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenlevio.fenlevio.R;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Consent entry for a named device maker.
 * <p/>
 * The dialog texts shown when asking for the consent are built from resources;
 * unknown names get empty texts.
 */
public class ConsentInfo implements Parcelable {


    /**
     * Bundles the seven texts of one consent dialog. The body is a CharSequence because getText
     * can keep styled markup; the other six are plain strings.
     */
    public static class ConsentDialogText {
        public final String title;
        public final String privacyTitle;
        public final CharSequence text;
        public final String question;
        public final String agreeLabel;
        public final String disagreeLabel;
        public final String disagreeInfo;

        public ConsentDialogText(String title, String privacyTitle, CharSequence text, String question, String agreeLabel, String disagreeLabel, String disagreeInfo) {
            this.title = title;
            this.privacyTitle = privacyTitle;
            this.text = text;
            this.question = question;
            this.agreeLabel = agreeLabel;
            this.disagreeLabel = disagreeLabel;
            this.disagreeInfo = disagreeInfo;
        }
    }

    /**
     * Per maker, only the title, privacy title, body, question and disagree info differ; the agree
     * and disagree labels come from shared resources.
     */
    public ConsentDialogText buildDialogText(Context context) {
        final Resources resources = context.getResources();
        if ("insulet".equals(name)) {
            return new ConsentDialogText(
                    resources.getString(R.string.insulet_consent_title),
                    resources.getString(R.string.insulet_consent_privacy_title),
                    resources.getText(R.string.insulet_consent_text),
                    resources.getString(R.string.insulet_consent_question),
                    resources.getString(R.string.consent_agree),
                    resources.getString(R.string.consent_disagree),
                    resources.getString(R.string.insulet_consent_disagree_info));
        } else if ("novo".equals(name)) {
            return new ConsentDialogText(
                    resources.getString(R.string.novo_consent_title),
                    resources.getString(R.string.novo_consent_privacy_title),
                    resources.getText(R.string.novo_consent_text),
                    resources.getString(R.string.novo_consent_question),
                    resources.getString(R.string.consent_agree),
                    resources.getString(R.string.consent_disagree),
                    resources.getString(R.string.novo_consent_disagree_info));
        } else if ("tandem".equals(name)) {
            return new ConsentDialogText(
                    resources.getString(R.string.tandem_consent_title),
                    resources.getString(R.string.tandem_consent_privacy_title),
                    resources.getText(R.string.tandem_consent_text),
                    resources.getString(R.string.tandem_consent_question),
                    resources.getString(R.string.consent_agree),
                    resources.getString(R.string.consent_disagree),
                    resources.getString(R.string.tandem_consent_disagree_info));
        } else {
            // Unmatched names, null included, get a non-null object whose seven fields are all
            // empty strings.
            return new ConsentDialogText("", "", "", "", "", "", "");
        }
    }

    @SerializedName("name")
    public final String name;

    @SerializedName("required")
    public final boolean required;

    @SerializedName("consent")
    public String consent;

    @SerializedName("date")
    public String date;

    public ConsentInfo(String name, boolean required, String consent, String date) {
        this.name = name;
        this.required = required;
        this.consent = consent;
        this.date = date;
    }

    /**
     * Reads fields in the same order writeToParcel writes them. The required flag travels as one
     * byte, and any nonzero byte reads back as true.
     */
    public static final transient Creator<ConsentInfo> CREATOR = new Creator<ConsentInfo>() {
        @Override
        public ConsentInfo createFromParcel(Parcel in) {
            return new ConsentInfo(in.readString(), in.readByte() != 0, in.readString(), in.readString());
        }

        @Override
        public ConsentInfo[] newArray(int size) {
            return new ConsentInfo[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (ConsentInfo.class != obj.getClass()) return false;
        final ConsentInfo other = (ConsentInfo) obj;
        // Calls equals on this object's name, consent and date, so these three must be non-null
        // here. A null in the other object's fields just compares unequal.
        return name.equals(other.name) && required == other.required
                && consent.equals(other.consent) && date.equals(other.date);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal records always get equal
        // hashes.
        return Objects.hash(name, required, consent, date);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // Stores the boolean as byte 1 or 0, which the nonzero test in CREATOR turns back into
        // true or false.
        dest.writeByte((byte) (required ? 1 : 0));
        dest.writeString(consent);
        dest.writeString(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
