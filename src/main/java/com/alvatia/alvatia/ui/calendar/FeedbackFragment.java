/*
 * Collects a free-text message and an optional email for one calendar date and uploads them
 * through the cloud manager, moving through DEFAULT, SENDING and SENT. newInstance stores the date
 * as an int argument, and onCreate rejects a missing one. onCreateView builds the form and
 * prefills the email from the user's access data. Pressing send checks the input, logs an event,
 * starts the upload task and switches to SENDING; the task's progress, success and error streams
 * reach the three subscriber fields on the main thread. updateViews maps the state onto the
 * widgets and the send button, and in SENT it finishes the host activity.
 */
package com.alvatia.alvatia.ui.calendar;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.ErrorDialogLauncher;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragment;
import com.alvatia.framework.cloud.CloudTask;
import com.alvatia.framework.cloud.cloudmanager.CloudTaskException;
import com.alvatia.framework.cloud.cloudmanager.CloudUserAccessData;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.codec.DeviceInfo;
import com.alvatia.framework.codec.LogFacade;

public class FeedbackFragment extends BaseFragment {
  private TextView emailEditText;
  private TextView messageEditText;
  private TextView descriptionText;
  private ProgressBar progressBar;

  /**
   * Application context taken in onAttach, so the toasts raised from upload callbacks are not tied
   * to the activity's lifetime.
   */
  private Context appContext;

  /**
   * Current step of the send flow; each change is followed by updateViews so the widgets and the
   * menu follow it.
   */
  private FeedbackState state;
  private static enum FeedbackState {
    DEFAULT, SENDING, SENT;
  }

  private Subscription sendSubscription;
  /**
   * Runs on the main thread once the upload completes; setting SENT before updateViews makes
   * updateViews finish the activity instead of restoring the form.
   */
  private Action1<Void> sendSubscriber = new Action1<Void>() {
    @Override
    public void call(Void value) {
      state = FeedbackState.SENT;

      Toast.makeText(appContext, R.string.feedback_sent_text, Toast.LENGTH_SHORT).show();

      updateViews();
    }
  };

  /**
   * Scales each progress value by 100 and truncates it, so 0.427 sets the bar to 42.
   */
  private Action1<Float> progressSubscriber = new Action1<Float>() {
    @Override
    public void call(Float value) {
      progressBar.setProgress((int) (value * 100));
    }
  };

  /**
   * Only CloudTaskException errors are handed to handleCloudError, which shows the error and
   * returns the form to DEFAULT; other throwables are passed over here.
   */
  private Action1<Throwable> errorSubscriber = new Action1<Throwable>() {
    @Override
    public void call(Throwable throwable) {
      if (throwable instanceof CloudTaskException) {
        CloudTaskException exception = (CloudTaskException) throwable;

        handleCloudError(exception);
      }
    }
  };

  /**
   * Stores the date as its int encoding under EXTRA_DATE, which onCreate checks and
   * onOptionsItemSelected turns back into a CalendarDate.
   */
  public static FeedbackFragment newInstance(CalendarDate date) {
    Bundle args = new Bundle();
    args.putInt(FeedbackFragment.ExtraKeys.EXTRA_DATE, date.toInt());

    FeedbackFragment fragment = new FeedbackFragment();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() == null) {
      throw new IllegalArgumentException("Fragment arguments cannot be null");
    }
    // getInt returns 0 when the key is missing, so a zero value is read as no date supplied.
    if (getArguments().getInt(FeedbackFragment.ExtraKeys.EXTRA_DATE) == 0) {
      throw new IllegalArgumentException("Expected arguments were not found");
    }

    state = FeedbackState.DEFAULT;
    // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    appContext = activity.getApplicationContext();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_feedback, container, false);

    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    progressBar = (ProgressBar) view.findViewById(R.id.progressbar_horizontal);
    descriptionText = (TextView) view.findViewById(R.id.description_text);

    Typeface font = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_gotham_rounded_book));

    messageEditText = (EditText) view.findViewById(R.id.mail_message);
    messageEditText.setTextColor(getResources().getColor(R.color.feedback_hint_text));
    messageEditText.setTypeface(font);
    // Each edit invalidates the options menu so onPrepareOptionsMenu checks again whether the
    // message is non-empty and enables or disables send.
    messageEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        getActivity().invalidateOptionsMenu();
      }
    });


    CloudUserAccessData userAccessData = AppServices.getCloudManager().getUserAccessData();

    emailEditText = (EditText) view.findViewById(R.id.email_address);
    emailEditText.setTextColor(getResources().getColor(R.color.feedback_hint_text));
    emailEditText.setTypeface(font);
    // Prefills the email only when access data exists; otherwise the field is set to null, and the
    // user may type an address or leave it empty.
    emailEditText.setText(userAccessData != null ? userAccessData.userEmail : null);

    // Applies the current state to the new widgets; on first creation that is DEFAULT, so the form
    // is editable and the progress bar hidden.
    updateViews();

    return view;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.feedback, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean actionHandled = true;

    switch (item.getItemId()) {
      case R.id.action_send:
        // An empty message makes the send action do nothing, though the item is still reported as
        // handled.
        if (!messageEditText.getText().toString().isEmpty()) {
          String feedback = messageEditText.getText().toString();
          String email = emailEditText.getText().toString();

          CalendarDate date = new CalendarDate(getArguments().getInt(FeedbackFragment.ExtraKeys.EXTRA_DATE));

          // The email is optional: an empty string passes, but any non-empty text must match the
          // platform email pattern. Otherwise a toast is shown and no upload starts; for example,
          // "name@" is rejected.
          if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(getActivity(), R.string.feedback_invalid_email, Toast.LENGTH_SHORT).show();

            break;
          }

          String deviceUuid = DeviceInfo.getDeviceId(appContext).toString();
          LogFacade.logEvent("Feedback",
              new LogFacade.Attribute("device_uuid", deviceUuid),
              new LogFacade.Attribute("feedback_email", email));

          // Resets the bar from any earlier attempt before the new upload reports progress.
          progressBar.setProgress(0);

          // Switching to SENDING before the upload is subscribed shows the progress bar and locks
          // both fields. Through onPrepareOptionsMenu it also keeps send disabled.
          state = FeedbackState.SENDING;
          updateViews();

          CloudTask<Void> task = AppServices.getCloudManager().uploadFeedback(date, feedback, email);
          // Progress is observed on its own stream; both streams do their work on the io scheduler
          // and deliver on the main thread, so the subscribers may touch views.
          task.getProgress()
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(progressSubscriber);

          // This subscription is kept so cancelSending can unsubscribe from the upload result.
          sendSubscription = task.execute()
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(sendSubscriber, errorSubscriber);

          // Disable menu button
          item.setEnabled(false);
        }
        break;

      default:
        // Unknown items are reported as unhandled so other handlers can process them.
        actionHandled = false;
        break;
    }

    return actionHandled;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    MenuItem sendButton = menu.findItem(R.id.action_send);
    // Send is enabled only in DEFAULT with a non-empty message; the null check covers a menu
    // prepared before onCreateView has set the field.
    sendButton.setEnabled(state == FeedbackState.DEFAULT && messageEditText != null && !messageEditText.getText().toString().isEmpty());
  }

  /**
   * getActivity() is null once the fragment is detached, and upload callbacks can arrive after
   * that, so the method then does nothing.
   */
  private void updateViews() {
    if (getActivity() == null) {
      return;
    }

    if (state == FeedbackState.SENT) {
      getActivity().finish();
    }
    else {
      progressBar.setVisibility(state == FeedbackState.SENDING ? View.VISIBLE : View.GONE);
      descriptionText.setText(state == FeedbackState.DEFAULT ? R.string.feedback_description : R.string.feedback_sending_text);
      descriptionText.setGravity(state == FeedbackState.DEFAULT ? Gravity.START : Gravity.CENTER);
      messageEditText.setEnabled(state == FeedbackState.DEFAULT);
      emailEditText.setEnabled(state == FeedbackState.DEFAULT);

      // Triggers onPrepareOptionsMenu so the send button follows the new state.
      getActivity().invalidateOptionsMenu();
    }
  }

  /**
   * After the error dialog is shown the form returns to DEFAULT, which makes the fields editable
   * and send available again for a retry.
   */
  private void handleCloudError(CloudTaskException exception) {
    ErrorDialogLauncher.getInstance().showCloudError(exception);

    state = FeedbackState.DEFAULT;
    updateViews();
  }

  /**
   * Has effect only while SENDING with a stored upload subscription; after unsubscribing, neither
   * sendSubscriber nor errorSubscriber runs for this attempt.
   */
  public void cancelSending() {
    if (state == FeedbackState.SENDING && sendSubscription != null) {
      sendSubscription.unsubscribe();

      // With no view the widgets are gone, so the state is left as it is and no toast is shown.
      if (getView() != null) {
        onSendingCancelled();
      }
    }
  }

  private void onSendingCancelled() {
    state = FeedbackState.DEFAULT;
    updateViews();

    Toast.makeText(appContext, appContext.getString(R.string.feedback_sending_canceled), Toast.LENGTH_SHORT).show();
  }

  private class ExtraKeys {
    public static final String EXTRA_DATE = "com.alvatia.alvatia.ui.calendar.FeedbackFragment.extra.DATE";
  }
}
