/*
 * Holds typed references to the views of the activity_login layout so screen code can reach them
 * without repeated id lookups. Callers get an instance from inflate, which builds the tree from
 * R.layout.activity_login and hands its root to bind, or they call bind on a tree that is already
 * inflated. bind resolves each required id under the root with ViewBindings.findChildViewById and
 * builds the object only when every lookup succeeds. Otherwise it throws NullPointerException
 * naming the first missing id. All fields are final and set once in the private constructor, so an
 * instance is a fixed set of references into one view tree.
 */
package com.cysafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cysafen.player.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Root of the bound tree. It is typed LinearLayout because bind casts the root view to that
   * type, and it is the same object later stored in loginStage and returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below is non-null once an instance exists, because bind never calls the
   * constructor while any lookup has returned null.
   */
  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final CheckBox chkRemember;

  @NonNull
  public final TextInputEditText edtPassword;

  @NonNull
  public final TextInputEditText edtUsername;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final TextView loginBackButton;

  @NonNull
  public final FrameLayout loginCard;

  @NonNull
  public final TextView loginEmailAgain;

  /**
   * Declared as a plain EditText, unlike edtUsername and edtPassword, so the view with this id
   * only has to be some EditText subclass for the cast in bind to succeed.
   */
  @NonNull
  public final EditText loginEmailField;

  @NonNull
  public final TextView loginEmailGo;

  @NonNull
  public final TextView loginEmailHelper;

  @NonNull
  public final TextView loginEmailNote;

  @NonNull
  public final TextView loginEmailOther;

  @NonNull
  public final FrameLayout loginFooter;

  @NonNull
  public final LinearLayout loginFooterCode;

  @NonNull
  public final LinearLayout loginFooterMain;

  @NonNull
  public final LinearLayout loginFooterOther;

  @NonNull
  public final TextView loginHelpButton;

  @NonNull
  public final ImageSwitcher loginHero;

  @NonNull
  public final CircularProgressIndicator loginLoading;

  @NonNull
  public final LinearLayout loginLoadingLayout;

  @NonNull
  public final LinearLayout loginMain;

  @NonNull
  public final TextView loginMoreButton;

  @NonNull
  public final TextView loginNewHint;

  @NonNull
  public final LinearLayout loginOther;

  @NonNull
  public final TextView loginPrivacy;

  @NonNull
  public final TextView loginProviderHint;

  @NonNull
  public final LinearLayout loginRestore;

  @NonNull
  public final TextView loginRestoreForget;

  @NonNull
  public final TextView loginRestoreHead;

  @NonNull
  public final TextView loginRestoreOr;

  @NonNull
  public final TextView loginRestorePress;

  @NonNull
  public final LinearLayout loginRestoreRow;

  @NonNull
  public final TextView loginRestoreText;

  @NonNull
  public final LinearLayout loginSavedButton;

  @NonNull
  public final TextView loginSavedText;

  @NonNull
  public final TextView loginServer;

  /**
   * Not found by id like the others: bind stores the root view itself here, so loginStage and
   * getRoot() return the same LinearLayout.
   */
  @NonNull
  public final LinearLayout loginStage;

  @NonNull
  public final TextView loginStartButton;

  @NonNull
  public final TextView loginVpnLabel;

  @NonNull
  public final SwitchMaterial loginVpnSwitch;

  @NonNull
  public final LinearLayout loginVpnToggle;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilUsername;

  @NonNull
  public final TextView tvWelcome;

  @NonNull
  public final TextView txtLoading;

  /**
   * Private, so bind is the only way to make an instance and every argument has passed its null
   * check first. Parameter order must match the call in bind exactly; many parameters share a type
   * (TextView, LinearLayout), so swapped arguments would compile and silently bind the wrong
   * views.
   */
  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnLogin,
      @NonNull CheckBox chkRemember, @NonNull TextInputEditText edtPassword,
      @NonNull TextInputEditText edtUsername, @NonNull ImageView imgLogo,
      @NonNull TextView loginBackButton, @NonNull FrameLayout loginCard,
      @NonNull TextView loginEmailAgain, @NonNull EditText loginEmailField,
      @NonNull TextView loginEmailGo, @NonNull TextView loginEmailHelper,
      @NonNull TextView loginEmailNote, @NonNull TextView loginEmailOther,
      @NonNull FrameLayout loginFooter, @NonNull LinearLayout loginFooterCode,
      @NonNull LinearLayout loginFooterMain, @NonNull LinearLayout loginFooterOther,
      @NonNull TextView loginHelpButton, @NonNull ImageSwitcher loginHero,
      @NonNull CircularProgressIndicator loginLoading, @NonNull LinearLayout loginLoadingLayout,
      @NonNull LinearLayout loginMain, @NonNull TextView loginMoreButton,
      @NonNull TextView loginNewHint, @NonNull LinearLayout loginOther,
      @NonNull TextView loginPrivacy, @NonNull TextView loginProviderHint,
      @NonNull LinearLayout loginRestore, @NonNull TextView loginRestoreForget,
      @NonNull TextView loginRestoreHead, @NonNull TextView loginRestoreOr,
      @NonNull TextView loginRestorePress, @NonNull LinearLayout loginRestoreRow,
      @NonNull TextView loginRestoreText, @NonNull LinearLayout loginSavedButton,
      @NonNull TextView loginSavedText, @NonNull TextView loginServer, @NonNull LinearLayout loginStage,
      @NonNull TextView loginStartButton, @NonNull TextView loginVpnLabel,
      @NonNull SwitchMaterial loginVpnSwitch, @NonNull LinearLayout loginVpnToggle,
      @NonNull TextInputLayout tilPassword, @NonNull TextInputLayout tilUsername,
      @NonNull TextView tvWelcome, @NonNull TextView txtLoading) {
    // Plain assignments with no validation; the non-null promise of the annotations rests entirely
    // on the checks in bind.
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.chkRemember = chkRemember;
    this.edtPassword = edtPassword;
    this.edtUsername = edtUsername;
    this.imgLogo = imgLogo;
    this.loginBackButton = loginBackButton;
    this.loginCard = loginCard;
    this.loginEmailAgain = loginEmailAgain;
    this.loginEmailField = loginEmailField;
    this.loginEmailGo = loginEmailGo;
    this.loginEmailHelper = loginEmailHelper;
    this.loginEmailNote = loginEmailNote;
    this.loginEmailOther = loginEmailOther;
    this.loginFooter = loginFooter;
    this.loginFooterCode = loginFooterCode;
    this.loginFooterMain = loginFooterMain;
    this.loginFooterOther = loginFooterOther;
    this.loginHelpButton = loginHelpButton;
    this.loginHero = loginHero;
    this.loginLoading = loginLoading;
    this.loginLoadingLayout = loginLoadingLayout;
    this.loginMain = loginMain;
    this.loginMoreButton = loginMoreButton;
    this.loginNewHint = loginNewHint;
    this.loginOther = loginOther;
    this.loginPrivacy = loginPrivacy;
    this.loginProviderHint = loginProviderHint;
    this.loginRestore = loginRestore;
    this.loginRestoreForget = loginRestoreForget;
    this.loginRestoreHead = loginRestoreHead;
    this.loginRestoreOr = loginRestoreOr;
    this.loginRestorePress = loginRestorePress;
    this.loginRestoreRow = loginRestoreRow;
    this.loginRestoreText = loginRestoreText;
    this.loginSavedButton = loginSavedButton;
    this.loginSavedText = loginSavedText;
    this.loginServer = loginServer;
    this.loginStage = loginStage;
    this.loginStartButton = loginStartButton;
    this.loginVpnLabel = loginVpnLabel;
    this.loginVpnSwitch = loginVpnSwitch;
    this.loginVpnToggle = loginVpnToggle;
    this.tilPassword = tilPassword;
    this.tilUsername = tilUsername;
    this.tvWelcome = tvWelcome;
    this.txtLoading = txtLoading;
  }

  /**
   * Returns the view that bind received. The return type narrows ViewBinding's View to
   * LinearLayout, so callers get the concrete type without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent means the root's XML layout_* attributes have nothing to resolve
    // against; the caller must add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null when attachToParent is true, because parent.addView is
   * then called on it and a null parent throws NullPointerException. With a parent and
   * attachToParent false, the parent only supplies layout params and the root stays detached.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: with true, LayoutInflater.inflate returns parent instead
    // of the layout root, so bind would search the wrong view and cast parent to LinearLayout.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // Attaching by hand after inflation keeps root pointing at the layout's own top view whichever
    // way attachToParent is set.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any exception from bind reaches the caller; when attachToParent was true, root has already
    // been added to parent by then.
    return bind(root);
  }

  /**
   * Expects the root of an activity_login tree: it is cast to LinearLayout and every required id
   * must exist beneath it. Each lookup's generic result is cast to the declared local type, so a
   * view of the wrong class under a right id throws ClassCastException rather than reaching the
   * missing-id path.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block with its id.
    int id;
    // The labelled block makes every failed check jump to the error code after it, with id still
    // holding the id that failed; the return inside the block is reached only when all checks
    // pass.
    missingId: {
      // id is reassigned before each lookup so the error message names the view that was actually
      // missing; assigning it after the lookup would report the previous one.
      id = R.id.btnLogin;
      // findChildViewById searches beneath rootView rather than matching rootView itself, which is
      // why loginStage, the root, is taken by a cast further down instead of a lookup.
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.chkRemember;
      CheckBox chkRemember = ViewBindings.findChildViewById(rootView, id);
      if (chkRemember == null) {
        break missingId;
      }

      id = R.id.edtPassword;
      TextInputEditText edtPassword = ViewBindings.findChildViewById(rootView, id);
      if (edtPassword == null) {
        break missingId;
      }

      id = R.id.edtUsername;
      TextInputEditText edtUsername = ViewBindings.findChildViewById(rootView, id);
      if (edtUsername == null) {
        break missingId;
      }

      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.loginBackButton;
      TextView loginBackButton = ViewBindings.findChildViewById(rootView, id);
      if (loginBackButton == null) {
        break missingId;
      }

      id = R.id.loginCard;
      FrameLayout loginCard = ViewBindings.findChildViewById(rootView, id);
      if (loginCard == null) {
        break missingId;
      }

      id = R.id.loginEmailAgain;
      TextView loginEmailAgain = ViewBindings.findChildViewById(rootView, id);
      if (loginEmailAgain == null) {
        break missingId;
      }

      id = R.id.loginEmailField;
      EditText loginEmailField = ViewBindings.findChildViewById(rootView, id);
      if (loginEmailField == null) {
        break missingId;
      }

      id = R.id.loginEmailGo;
      TextView loginEmailGo = ViewBindings.findChildViewById(rootView, id);
      if (loginEmailGo == null) {
        break missingId;
      }

      id = R.id.loginEmailHelper;
      TextView loginEmailHelper = ViewBindings.findChildViewById(rootView, id);
      if (loginEmailHelper == null) {
        break missingId;
      }

      id = R.id.loginEmailNote;
      TextView loginEmailNote = ViewBindings.findChildViewById(rootView, id);
      if (loginEmailNote == null) {
        break missingId;
      }

      id = R.id.loginEmailOther;
      TextView loginEmailOther = ViewBindings.findChildViewById(rootView, id);
      if (loginEmailOther == null) {
        break missingId;
      }

      id = R.id.loginFooter;
      FrameLayout loginFooter = ViewBindings.findChildViewById(rootView, id);
      if (loginFooter == null) {
        break missingId;
      }

      id = R.id.loginFooterCode;
      LinearLayout loginFooterCode = ViewBindings.findChildViewById(rootView, id);
      if (loginFooterCode == null) {
        break missingId;
      }

      id = R.id.loginFooterMain;
      LinearLayout loginFooterMain = ViewBindings.findChildViewById(rootView, id);
      if (loginFooterMain == null) {
        break missingId;
      }

      id = R.id.loginFooterOther;
      LinearLayout loginFooterOther = ViewBindings.findChildViewById(rootView, id);
      if (loginFooterOther == null) {
        break missingId;
      }

      id = R.id.loginHelpButton;
      TextView loginHelpButton = ViewBindings.findChildViewById(rootView, id);
      if (loginHelpButton == null) {
        break missingId;
      }

      // The ImageSwitcher is required like the simpler views; a layout variant without it fails
      // bind even though it is a container of switchable images.
      id = R.id.loginHero;
      ImageSwitcher loginHero = ViewBindings.findChildViewById(rootView, id);
      if (loginHero == null) {
        break missingId;
      }

      // The progress indicator's class comes from the Material library, so the layout must declare
      // that exact component or a subclass for the cast to hold.
      id = R.id.loginLoading;
      CircularProgressIndicator loginLoading = ViewBindings.findChildViewById(rootView, id);
      if (loginLoading == null) {
        break missingId;
      }

      id = R.id.loginLoadingLayout;
      LinearLayout loginLoadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loginLoadingLayout == null) {
        break missingId;
      }

      id = R.id.loginMain;
      LinearLayout loginMain = ViewBindings.findChildViewById(rootView, id);
      if (loginMain == null) {
        break missingId;
      }

      id = R.id.loginMoreButton;
      TextView loginMoreButton = ViewBindings.findChildViewById(rootView, id);
      if (loginMoreButton == null) {
        break missingId;
      }

      id = R.id.loginNewHint;
      TextView loginNewHint = ViewBindings.findChildViewById(rootView, id);
      if (loginNewHint == null) {
        break missingId;
      }

      id = R.id.loginOther;
      LinearLayout loginOther = ViewBindings.findChildViewById(rootView, id);
      if (loginOther == null) {
        break missingId;
      }

      id = R.id.loginPrivacy;
      TextView loginPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (loginPrivacy == null) {
        break missingId;
      }

      id = R.id.loginProviderHint;
      TextView loginProviderHint = ViewBindings.findChildViewById(rootView, id);
      if (loginProviderHint == null) {
        break missingId;
      }

      id = R.id.loginRestore;
      LinearLayout loginRestore = ViewBindings.findChildViewById(rootView, id);
      if (loginRestore == null) {
        break missingId;
      }

      id = R.id.loginRestoreForget;
      TextView loginRestoreForget = ViewBindings.findChildViewById(rootView, id);
      if (loginRestoreForget == null) {
        break missingId;
      }

      id = R.id.loginRestoreHead;
      TextView loginRestoreHead = ViewBindings.findChildViewById(rootView, id);
      if (loginRestoreHead == null) {
        break missingId;
      }

      id = R.id.loginRestoreOr;
      TextView loginRestoreOr = ViewBindings.findChildViewById(rootView, id);
      if (loginRestoreOr == null) {
        break missingId;
      }

      id = R.id.loginRestorePress;
      TextView loginRestorePress = ViewBindings.findChildViewById(rootView, id);
      if (loginRestorePress == null) {
        break missingId;
      }

      id = R.id.loginRestoreRow;
      LinearLayout loginRestoreRow = ViewBindings.findChildViewById(rootView, id);
      if (loginRestoreRow == null) {
        break missingId;
      }

      id = R.id.loginRestoreText;
      TextView loginRestoreText = ViewBindings.findChildViewById(rootView, id);
      if (loginRestoreText == null) {
        break missingId;
      }

      id = R.id.loginSavedButton;
      LinearLayout loginSavedButton = ViewBindings.findChildViewById(rootView, id);
      if (loginSavedButton == null) {
        break missingId;
      }

      id = R.id.loginSavedText;
      TextView loginSavedText = ViewBindings.findChildViewById(rootView, id);
      if (loginSavedText == null) {
        break missingId;
      }

      // Example: if loginServer is absent, id stays R.id.loginServer, the break skips the
      // remaining lookups and the root cast, and the message names that id.
      id = R.id.loginServer;
      TextView loginServer = ViewBindings.findChildViewById(rootView, id);
      if (loginServer == null) {
        break missingId;
      }

      // No null check is needed because rootView is non-null by contract. If the root is not a
      // LinearLayout, this line throws ClassCastException, but only after every earlier lookup has
      // succeeded.
      LinearLayout loginStage = (LinearLayout) rootView;

      id = R.id.loginStartButton;
      TextView loginStartButton = ViewBindings.findChildViewById(rootView, id);
      if (loginStartButton == null) {
        break missingId;
      }

      id = R.id.loginVpnLabel;
      TextView loginVpnLabel = ViewBindings.findChildViewById(rootView, id);
      if (loginVpnLabel == null) {
        break missingId;
      }

      id = R.id.loginVpnSwitch;
      SwitchMaterial loginVpnSwitch = ViewBindings.findChildViewById(rootView, id);
      if (loginVpnSwitch == null) {
        break missingId;
      }

      id = R.id.loginVpnToggle;
      LinearLayout loginVpnToggle = ViewBindings.findChildViewById(rootView, id);
      if (loginVpnToggle == null) {
        break missingId;
      }

      id = R.id.tilPassword;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.tilUsername;
      TextInputLayout tilUsername = ViewBindings.findChildViewById(rootView, id);
      if (tilUsername == null) {
        break missingId;
      }

      id = R.id.tvWelcome;
      TextView tvWelcome = ViewBindings.findChildViewById(rootView, id);
      if (tvWelcome == null) {
        break missingId;
      }

      // Last required lookup; passing it is the only route to the constructor call below.
      id = R.id.txtLoading;
      TextView txtLoading = ViewBindings.findChildViewById(rootView, id);
      if (txtLoading == null) {
        break missingId;
      }

      // rootView is cast to LinearLayout again for the root field; this repeats the cast at
      // loginStage and does the same check. The argument order here mirrors the constructor's
      // parameter list.
      return new ActivityLoginBinding((LinearLayout) rootView, btnLogin, chkRemember, edtPassword,
          edtUsername, imgLogo, loginBackButton, loginCard, loginEmailAgain, loginEmailField,
          loginEmailGo, loginEmailHelper, loginEmailNote, loginEmailOther, loginFooter,
          loginFooterCode, loginFooterMain, loginFooterOther, loginHelpButton, loginHero,
          loginLoading, loginLoadingLayout, loginMain, loginMoreButton, loginNewHint, loginOther,
          loginPrivacy, loginProviderHint, loginRestore, loginRestoreForget, loginRestoreHead,
          loginRestoreOr, loginRestorePress, loginRestoreRow, loginRestoreText, loginSavedButton,
          loginSavedText, loginServer, loginStage, loginStartButton, loginVpnLabel, loginVpnSwitch,
          loginVpnToggle, tilPassword, tilUsername, tvWelcome, txtLoading);
    }
    // getResourceName turns the numeric id into its package:type/entry form, such as
    // com.cysafen.player:id/btnLogin, for a readable message. It throws
    // Resources.NotFoundException if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Failure is always an exception, never a null or partly filled binding, so callers need no
    // null checks on the fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
