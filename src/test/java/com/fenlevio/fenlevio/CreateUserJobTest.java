/*
 * Runs CreateUserActivity's four steps (account, consent, profile, treatment), reached from
 * Login's landing screen through createUser. It checks the local validation toasts, field marking,
 * the backend's refusals and stored record, and Back navigation. Each step is a fragment field on
 * the activity, and waitForStep waits until that fragment is resumed and shown in the container
 * before a test touches it. step1 and toStep3 fill steps with fixed values, and marked reads a
 * view's background to tell whether the app flagged it. The last test recreates the activity
 * mid-flow to check that the steps go on.
 */
package com.fenlevio.fenlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import app.ui.fragments.CreateUserAgreementFragment;
import app.ui.fragments.CreateUserStep1Fragment;
import app.ui.fragments.CreateUserStep2Fragment;
import app.ui.fragments.CreateUserStep3Fragment;
import app.ui.fragments.HeightDialog;
import app.ui.fragments.WeightDialog;
import com.fenlevio.fenlevio.activities.CreateUserActivity;
import com.fenlevio.fenlevio.activities.Login;
import com.fenlevio.fenlevio.activities.Main;
import common.util.helper.AppHelper;
import java.io.File;
import java.util.Calendar;
import java.util.UUID;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** An account is created in four steps from Login's create-account button. */
public class CreateUserJobTest extends AppTestBase {

  @Test
  public void fourStepsCreateTheAccountWhichThenLogsIn() throws Exception {
    CreateUserActivity a = openCreateUser();
    // A random username, because the backend is shared for the run and must not already hold it.
    String user = "new-" + UUID.randomUUID() + "@example.com";
    step1(a, user, user, "Ann", 1980);
    CreateUserAgreementFragment agreement = waitForStep(a, () -> a.consentFragment);
    // Born in 1980, so the consent step shows no guardian section.
    assertEquals(View.GONE, agreement.guardianInfoSecond.getVisibility());

    // the terms PDF is downloaded from the document host and opened; the privacy page too
    File pdf = new File(a.getCacheDir(), "eula_pdf_file");
    // Both the PDF header and its trailer are checked, so a partly written file does not pass.
    waitFor(() -> read(pdf).startsWith("%PDF") && read(pdf).endsWith("%%EOF\n"));
    click(withText(a, R.string.show_terms));
    assertEquals(View.VISIBLE, agreement.pdfView.getVisibility());
    // Cancel appears in the action menu while a document is shown and hides it again.
    assertTrue(a.menu.findItem(R.id.action_cancel).isVisible());
    shadowOf(a).clickMenuItem(R.id.action_cancel);
    assertEquals(View.GONE, agreement.pdfView.getVisibility());
    click(withText(a, R.string.show_privacy));
    assertEquals(View.VISIBLE, agreement.webView.getVisibility());
    // The privacy page loads in the fragment's WebView, not as a downloaded file.
    assertEquals("https://www.vendor-group.example/privacy/",
        shadowOf(agreement.webView).getLastLoadedUrl());
    shadowOf(a).clickMenuItem(R.id.action_cancel);
    assertEquals(View.GONE, agreement.webView.getVisibility());

    // both required boxes enable Next; the marketing box is optional
    click(agreement.eulaApprovalCheck);
    // With only the terms box ticked, Next stays disabled.
    assertFalse(agreement.nextButton.isEnabled());
    click(agreement.privacyApprovalCheck);
    assertTrue(agreement.nextButton.isEnabled());
    click(agreement.nextButton);
    waitForStep(a, () -> a.profileFragment);
    // back from step 2 the step asks for all three boxes: ticking the marketing box enables Next again
    a.onBackPressed();
    waitForStep(a, () -> a.consentFragment);
    // On return, the two earlier ticks no longer enable Next.
    assertFalse(agreement.nextButton.isEnabled());
    click(agreement.updateApprovalCheck);
    assertTrue(agreement.nextButton.isEnabled());
    click(agreement.nextButton);

    CreateUserStep2Fragment profile = waitForStep(a, () -> a.profileFragment);
    // Index 1 of the gender spinner shows up as gender F in the stored record.
    profile.genderSpinner.setSelection(1);
    profile.weightField.requestFocus();
    // Focusing the field opens the weight dialog tagged getweight. Wheel item 68 reads back as 68
    // kg.
    AppTestBase.<WeightDialog>tagged(a, "getweight").kgWheel.setCurrentItem(68);
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("68 " + string(R.string.kg), profile.weightField.getText().toString());
    profile.heightField.requestFocus();
    HeightDialog height = tagged(a, "getheight");
    // Switching the dialog to imperial also stores unitIsMetric as false, which is checked below.
    click(height.imperialButton);
    height.feetWheel.setCurrentItem(5);
    height.inchesWheel.setCurrentItem(7);
    press(DialogInterface.BUTTON_POSITIVE);
    assertFalse(a.getSharedPreferences("com.fenlevio.fenlevio", 0).getBoolean("unitIsMetric", true));
    assertEquals("5' 7\"", profile.heightField.getText().toString());
    click(profile.nextButton);

    CreateUserStep3Fragment diabetes = waitForStep(a, () -> a.treatmentFragment);
    // Index 0 is the type stored as type_1.
    diabetes.diabetesTypeSpinner.setSelection(0);
    diabetes.yearOfDebutSpinner.setSelection(10);
    diabetes.hba1cSpinner.setSelection(35);
    diabetes.treatmentsList.setItemChecked(0, true);
    // Submitting ends the flow by starting Login, not Main.
    click(withText(a, R.string.submit));

    Intent next = waitForStartedActivity(a);
    assertEquals(Login.class.getName(), next.getComponent().getClassName());
    String held = backend.get(user, "patient?api_version=R2w");
    // The stored record uses other units: 68 kg is held as 68000, and 5 ft 7 in (about 170 cm) as
    // 1700.
    for (String field : new String[] {"\"first_name\":\"Ann\"", "\"gender\":\"F\"", "\"weight\":68000",
        "\"height\":1700", "\"diabetes_type\":\"type_1\"", "\"diabetes_debut\":1990", "\"hba1c\":54",
        "\"treatment\":\"insulin\"", "\"consent\":\"agreed\""}) {
      assertTrue(held, held.contains(field));
    }
    // The new credentials are stored on the device, so the following Login goes on to Main by
    // itself.
    assertEquals(user, AppHelper.getStoredCredentials(app).first);

    // Login is built from the intent the activity fired.
    Login login = Robolectric.buildActivity(Login.class, next).setup().get();
    Intent main = waitForStartedActivity(login);
    assertEquals(Main.class.getName(), main.getComponent().getClassName());
  }

  @Test
  public void step1RefusesMismatchEmptyFieldAndTakenUsername() {
    CreateUserActivity a = openCreateUser();
    CreateUserStep1Fragment s = a.accountFragment;
    // Registers the username with the backend first, so the last attempt is refused as already
    // taken.
    String taken = newUser("secret123");
    step1(a, taken, "other@example.com", "Ann", 1980);
    // A mismatch marks the repeat field.
    assertEquals(string(R.string.usernames_do_not_match), ShadowToast.getTextOfLatestToast());
    assertTrue(marked(s.usernameAgainField));
    // With matching names but an empty first name, the repeat field's mark is cleared and the
    // first-name field is marked.
    step1(a, taken, taken, "", 1980);
    assertEquals(string(R.string.no_fields_can_be_empty), ShadowToast.getTextOfLatestToast());
    assertTrue(marked(s.firstNameField) && !marked(s.usernameAgainField));
    // With both errors at once, the two messages are joined with a comma.
    step1(a, taken, "x" + taken, "", 1980);
    assertEquals(string(R.string.usernames_do_not_match) + ", " + string(R.string.no_fields_can_be_empty),
        ShadowToast.getTextOfLatestToast());

    // the stand-in already holds the username: its code 1000 marks the field on step 1
    step1(a, taken, taken, "Ann", 1980);
    // Polled, because this refusal comes back from the backend rather than from a local check.
    waitFor(() -> string(R.string.error_code_1000).equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(marked(s.usernameField) && !marked(s.firstNameField));
    // The flow stays on step 1.
    assertEquals(s, shown(a, R.id.container));
    // Back from step 1 leaves for Login.
    a.onBackPressed();
    assertEquals(Login.class.getName(), waitForStartedActivity(a).getComponent().getClassName());
  }

  @Test
  public void guardianAndProfileErrorsStayOnTheirStepAndBackLeadsOut() {
    CreateUserActivity a = openCreateUser();
    String user = "young-" + UUID.randomUUID() + "@example.com";
    // A birth year ten years back makes the user a minor, so the guardian fields show.
    step1(a, user, user, "Tim", Calendar.getInstance().get(Calendar.YEAR) - 10);
    CreateUserAgreementFragment agreement = waitForStep(a, () -> a.consentFragment);
    assertEquals(View.VISIBLE, agreement.guardianInfoSecond.getVisibility());
    click(agreement.eulaApprovalCheck);
    click(agreement.privacyApprovalCheck);
    // A guardian address equal to the username is refused with a fixed English message.
    agreement.guardianEmail.setText(user);
    click(agreement.nextButton);
    waitFor(() -> "The guardian's e-mail address must differ from your own".equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(marked(agreement.guardianEmail));
    // Text that is not an address ends on the error_code_1010 message.
    agreement.guardianEmail.setText("parent at home");
    click(agreement.nextButton);
    waitFor(() -> string(R.string.error_code_1010).equals(ShadowToast.getTextOfLatestToast()));
    // An empty guardian field gives the empty-fields toast at once, without a wait.
    agreement.guardianEmail.setText("");
    click(agreement.nextButton);
    assertEquals(string(R.string.no_fields_can_be_empty), ShadowToast.getTextOfLatestToast());
    assertEquals(agreement, shown(a, R.id.container));
    // A distinct address lets the step go on.
    agreement.guardianEmail.setText("parent-" + user);
    click(agreement.nextButton);

    CreateUserStep2Fragment profile = waitForStep(a, () -> a.profileFragment);
    // Next with nothing filled marks all three profile inputs.
    click(profile.nextButton);
    assertEquals(string(R.string.no_fields_can_be_empty), ShadowToast.getTextOfLatestToast());
    assertTrue(marked(profile.weightField) && marked(profile.heightField) && marked(profile.genderSpinner));
    toStep3(a, profile);
    // toStep3 accepted the dialog's default weight, which reads back as 70 kg.
    assertEquals("70 " + string(R.string.kg), profile.weightField.getText().toString());

    // Back walks the steps in reverse, one per press, then out to Login.
    a.onBackPressed();
    waitForStep(a, () -> profile);
    a.onBackPressed();
    waitForStep(a, () -> agreement);
    a.onBackPressed();
    waitForStep(a, () -> a.accountFragment);
    a.onBackPressed();
    assertEquals(Login.class.getName(), waitForStartedActivity(a).getComponent().getClassName());
  }

  @Test
  public void step3RefusalMarksItsFieldsAndNoDiabetesNeedsNeither() {
    CreateUserActivity a = openCreateUser();
    String user = "eve-" + UUID.randomUUID() + "@example.com";
    step1(a, user, user, "Eve", 1975);
    CreateUserAgreementFragment agreement = waitForStep(a, () -> a.consentFragment);
    click(agreement.eulaApprovalCheck);
    click(agreement.privacyApprovalCheck);
    click(agreement.nextButton);

    // type 1 without the debut year and HbA1c: the stand-in refuses, the two fields are marked
    CreateUserStep3Fragment diabetes = toStep3(a, waitForStep(a, () -> a.profileFragment));
    diabetes.diabetesTypeSpinner.setSelection(0);
    click(withText(a, R.string.submit));
    waitFor(() -> string(R.string.user_create_failed).equals(ShadowToast.getTextOfLatestToast()));
    // Only the two refused fields are marked. The type spinner and the treatments list are not.
    assertTrue(marked(diabetes.yearOfDebutSpinner) && marked(diabetes.hba1cSpinner));
    assertFalse(marked(diabetes.diabetesTypeSpinner) || marked(diabetes.treatmentsList));

    // Index 4 is stored as no_diabetes, which needs neither field, so the same submit now
    // succeeds.
    diabetes.diabetesTypeSpinner.setSelection(4);
    click(withText(a, R.string.submit));
    assertEquals(Login.class.getName(), waitForStartedActivity(a).getComponent().getClassName());
    assertTrue(backend.get(user, "patient").contains("\"diabetes_type\":\"no_diabetes\""));
  }

  @Test
  public void turnedWhileThePickerOrTheConsentStepShowsTheStepsGoOn() {
    ActivityController<CreateUserActivity> c = createUser();
    // Opens the date picker, then recreates the activity while the picker is up.
    click(c.get().accountFragment.birthdateField);
    tagged(c.get(), "datePicker");
    c.recreate();
    CreateUserActivity a = c.get();
    ((DatePickerDialog) AppTestBase.<DialogFragment>tagged(a, "datePicker").getDialog()).updateDate(1980, Calendar.MAY, 17);
    press(DialogInterface.BUTTON_POSITIVE);
    // The picked date reads back as year-month-day.
    assertEquals("1980-05-17", a.accountFragment.birthdateField.getText().toString());

    // turned on the consent step: the steps go on from step 1, its entries kept
    String user = "turned-" + UUID.randomUUID() + "@example.com";
    step1(a, user, user, "Ann", 1980);
    waitForStep(a, () -> a.consentFragment);
    c.recreate();
    CreateUserActivity turned = c.get();
    // After recreation, step 1 is shown again with the username it had.
    CreateUserStep1Fragment account = waitForStep(turned, () -> turned.accountFragment);
    assertEquals(user, account.usernameField.getText().toString());
    // The view tagged 1 is step 1's Next, as in step1.
    click(account.getView().findViewWithTag("1"));
    CreateUserAgreementFragment agreement = waitForStep(turned, () -> turned.consentFragment);
    // Born in 1980, so no guardian fields show.
    assertEquals(View.GONE, agreement.guardianInfoSecond.getVisibility()); // born in 1980: no guardian
    click(agreement.eulaApprovalCheck);
    click(agreement.privacyApprovalCheck);
    assertTrue(agreement.nextButton.isEnabled());
    click(agreement.nextButton);
    waitForStep(turned, () -> turned.profileFragment);
  }

  // ---- helpers ----

  private static boolean marked(View field) {
    // A tint alone is enough. Otherwise the background must be a ColorDrawable of nonzero colour,
    // since && binds tighter than ||.
    return field.getBackgroundTintList() != null || field.getBackground() instanceof android.graphics.drawable.ColorDrawable
        && ((android.graphics.drawable.ColorDrawable) field.getBackground()).getColor() != 0;
  }

  private CreateUserActivity openCreateUser() {
    return createUser().get();
  }

  private ActivityController<CreateUserActivity> createUser() {
    // startAtLanding stores only the country, so Login stays on the landing screen where Create
    // account is.
    Login login = startAtLanding();
    click(withText(login, R.string.create_account));
    // Robolectric does not start activities itself, so CreateUserActivity is built from the intent
    // Login fired.
    return Robolectric.buildActivity(CreateUserActivity.class, waitForStartedActivity(login)).setup();
  }

  /** Fills step 1 (the birth date through the date picker) and taps its Next. */
  private void step1(CreateUserActivity a, String user, String again, String first, int year) {
    // Password and last name are fixed, and the birth date is always 17 May of the given year.
    CreateUserStep1Fragment s = a.accountFragment;
    s.usernameField.setText(user);
    s.usernameAgainField.setText(again);
    s.passwordField.setText("secret123");
    s.firstNameField.setText(first);
    s.lastNameField.setText("Doe");
    click(s.birthdateField);
    ((DatePickerDialog) AppTestBase.<DialogFragment>tagged(a, "datePicker").getDialog()).updateDate(year, Calendar.MAY, 17);
    press(DialogInterface.BUTTON_POSITIVE);
    // The view tagged 1 is this step's Next.
    click(s.getView().findViewWithTag("1"));
  }

  /** Step 2 with a gender and the dialogs' first weight and height, then Next. */
  private static CreateUserStep3Fragment toStep3(CreateUserActivity a, CreateUserStep2Fragment profile) {
    // Picks gender index 0, where the full flow test picks 1.
    profile.genderSpinner.setSelection(0);
    profile.weightField.requestFocus();
    // Waiting on the tag makes sure the dialog is up before its positive button is pressed.
    tagged(a, "getweight");
    press(DialogInterface.BUTTON_POSITIVE);
    profile.heightField.requestFocus();
    tagged(a, "getheight");
    press(DialogInterface.BUTTON_POSITIVE);
    click(profile.nextButton);
    return waitForStep(a, () -> a.treatmentFragment);
  }

  /**
   * The supplier is read anew on every poll, because the activity's step fields can be null or
   * change while steps switch. The fragment must be non-null, resumed and the one shown in the
   * container.
   */
  private static <T extends Fragment> T waitForStep(CreateUserActivity a, java.util.function.Supplier<T> step) {
    waitFor(() -> step.get() != null && step.get().isResumed() && shown(a, R.id.container) == step.get());
    return step.get();
  }
}
