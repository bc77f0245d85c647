/*
 * Holds a user's profile as current values alongside edited copies from the profile screen, plus
 * consent records and a list of shared clinics. The two save methods each wrap only the data being
 * changed in a map and pass it to DataManager.updateProfile. Neither save method modifies any
 * local field.
 */
package app.clinic.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UserProfile implements Serializable {
    public transient long lastUpdated;
    public transient String firstName="";
    public transient String lastName="";
    public transient String gender="";
    public transient int weightKg=0;
    public transient int heightCm=0;
    public transient float glucoseLow=0F;
    public transient float glucoseHigh=0F;
    public transient String diabetesType="";
    public transient String insulinTherapy="";
    public transient Date birthDate = null;
    public transient int diabetesDebut=0;
    public transient Boolean useMmolUnits=true; // true = mmol/L, false = mg/dL;
    public transient String hba1c= "-";
    public transient String country="";
    public transient Boolean editedHasHba1c=false;
    public transient Boolean hasHba1c=false;
    public transient boolean dietTreatment=false;
    public transient boolean oralTreatment=false;
    public transient boolean insulinTreatment=false;
    public transient boolean otherTreatment=false;
    public transient boolean usesPen=false;

    // The values edited on the profile screen; UserProfileFragment.saveProfile sends them.
    public transient String editedFirstName = "";
    public transient String editedLastName = "";
    public transient String editedGender = "";
    public transient Date editedBirthDate = null;

    public transient int editedWeight;
    public transient int editedHeight;
    public transient String editedDiabetesType = "";
    public transient String editedInsulinTherapy = "";
    public transient int editedDiabetesDebut;
    public transient float editedGoalMin;
    public transient float editedGoalMax;
    public transient String editedHba1c = "-";
    public transient Boolean editedUseMmolUnits = true;
    public transient String editedTreatments = "";
    public transient Date startDate;
    public transient Date endDate;

    /**
     * TreeMap keeps consents ordered by their type key.
     */
    public transient Map<String, ConsentInfo> consentsByType = new TreeMap<>();
    public transient ConsentInfo marketingConsent = null;
    public transient ArrayList<ClinicInfo> sharedClinics= new ArrayList<>();

    /**
     * Arrays.asList gives a fixed-size list, so set works but add or remove throws.
     */
    public static final List<String> supportedPumps = Arrays.asList("novo","tandem","insulet");

    /**
     * Returns null instead of throwing for an index at or past the list size; a negative index
     * still throws from ArrayList.get.
     */
    public ClinicInfo getSharedClinic(int clinicIndex){
        if(clinicIndex<sharedClinics.size()){
            return sharedClinics.get(clinicIndex);
        }else{
            return null;
        }
    }

    /**
     * Maps the unit flag to a key string: true gives mmol_l and false gives mg_dl. A null
     * useMmolUnits throws when it is unboxed.
     */
    public String getGlucoseUnit(){
        if(useMmolUnits){
            return "mmol_l";
        }else{
            return "mg_dl";
        }
    }

    /**
     * Sends only this consent, as a one-element array under "consents". marketingConsent and
     * consentsByType stay unchanged.
     */
    public void saveConsent(Context context, ConsentInfo consent){
        HashMap<String, Object> selectedConsentType = new HashMap<>();
        selectedConsentType.put("consents", new ConsentInfo[]{consent});
        DataManager.getInstance(context).updateProfile(selectedConsentType);
    }

    /**
     * The payload nests two levels: shared_clinics holds a map whose linked_clinics key carries
     * the whole current list, not just the changed entries.
     */
    public final void saveSharedClinics(Context context){
        HashMap<String,Object> sharedClinicsMap = new HashMap<>();
        Map<String,Object> linkedClinicsMap = new HashMap<>();
        linkedClinicsMap.put("linked_clinics",sharedClinics);
        sharedClinicsMap.put("shared_clinics",linkedClinicsMap);
        DataManager.getInstance(context).updateProfile(sharedClinicsMap);
    }
}
