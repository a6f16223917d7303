/*
 * Builds several app dialogs from one DialogFragment: each static factory stores a "type" string
 * and its data in the arguments Bundle, and onCreateDialog reads that type back. From it, it
 * builds a plain alert, a confirm/cancel prompt, a video join request, a participant removal
 * prompt, a call quality picker, an Audio+ notice or, for any other type, a spinner. Button
 * presses go to the HLDialogListener taken from the host in onAttach, and each call passes this
 * fragment so the host can read participant, userId or the chosen quality from it. Because the
 * dialog is rebuilt from arguments, a factory must create the fragment before it is shown.
 */
package com.renvevex.lime.hlsdk.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.MediaUtils;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import timber.log.Timber;

public class HLDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Tag strings for fragment managers; three of them also serve as "type" argument values, and
     * RECEPTION_REQUEST_TAG is matched against getTag() in onCancel.
     */
    public static final String IMAGE_NOT_FOUND_TAG = "image_not_found";
    public static final String STORAGE_PERMS_ALERT_TAG = "storage_perms_alert";
    public static final String RECEPTION_REQUEST_TAG = "reception_request";
    public static final String REMOVE_PARTICIPANT_TAG = "remove_participant_tag";
    public static final String REMOVE_ALL_PARTICIPANT_TAG = "remove_all_participant_tag";
    public static final String CALL_QUALITY_SELECTION_TAG = "call_quality_selection_tag";
    public static final String AUDIO_PLUS_MODE_TAG = "audio_plus_mode_tag";

    /**
     * Host callback, assigned in onAttach when the attaching context implements HLDialogListener;
     * it stays null otherwise, which several handlers below check for.
     */
    public HLDialogListener listener;
    /**
     * Set by newRemoveParticipant, which also keeps it in the arguments for a recreated dialog.
     */
    public StateParticipant participant;
    /**
     * Filled from the "userId" argument only when a join request dialog is built; it stays empty
     * for every other type.
     */
    public String userId = "";
    public String label = "";
    /**
     * Starts at R720P; the quality dialog overwrites it first from the currentCallQuality
     * argument, then on each menu tap.
     */
    public HLCallQuality.Status quality = HLCallQuality.Status.R720P;

    public HLCallQuality.Status getQuality() {
        return quality;
    }

    /**
     * The call quality picked in the quality selection dialog; the same value as getQuality().
     */
    public HLCallQuality.Status getCallQualitySelection() {
        return quality;
    }

    /**
     * Dismisses the dialog shown under the tag, if any, in the manager this dialog was shown
     * with. Does nothing once this dialog has been removed.
     */
    public void dismissDialogByTag(String tag) {
        // getParentFragmentManager throws IllegalStateException when the fragment isn't attached
        // to a manager, hence the early return.
        if (!isAdded()) return;
        Fragment fragment = getParentFragmentManager().findFragmentByTag(tag);
        // instanceof also rejects null, so an unknown tag is ignored; dismissAllowingStateLoss
        // still works after the host has saved its state.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    public StateParticipant getParticipant() {
        return participant;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Receives button results; each call passes this fragment so the host can tell dialogs apart
     * by getTag() and read the data they hold.
     */
    public interface HLDialogListener {
        /**
         * User touched the dialog's positive button
         */
        void onPositiveClick(HLDialogFragment dialog);

        /**
         * User touched the dialog's negative button
         */
        void onNegativeClick(HLDialogFragment dialog);
    }

    /**
     * Both values are string resource IDs, not text. The OK button is wired to this class's empty
     * onClick, so it only closes the dialog and the listener is not told.
     */
    public static HLDialogFragment newAlert(int title, int message) {
        HLDialogFragment newFragment = new HLDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putInt("message", message);
        bundle.putString("type", "alert");
        newFragment.setArguments(bundle);
        return newFragment;
    }

    public static HLDialogFragment newAlertWithCancel(String title, String message) {
        HLDialogFragment newFragment = new HLDialogFragment();
        Bundle bundle = new Bundle();
        // An empty or null title is left out of the Bundle, so onCreateDialog's containsKey check
        // builds the dialog with no title.
        if (!TextUtils.isEmpty(title))
            bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("type", "alertStringWithCancel");
        newFragment.setArguments(bundle);
        return newFragment;
    }

    /**
     * The message may contain HTML markup, since onCreateDialog passes it through Html.fromHtml.
     */
    public static HLDialogFragment newAudioPlusMode(String title, String message) {
        HLDialogFragment newFragment = new HLDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", AUDIO_PLUS_MODE_TAG);
        bundle.putString("title", title);
        bundle.putString("message", message);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    public static HLDialogFragment newAlertString(String title, String message) {
        HLDialogFragment newFragment = new HLDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("type", "alertString");
        newFragment.setArguments(bundle);
        return newFragment;
    }

    /**
     * userId is kept so the host can get it back through getUserId when the listener reports
     * accept or decline.
     */
    public static HLDialogFragment newReceptionVideoRequest(String name, String profilePicUrl, String userId) {
        HLDialogFragment newFragment = new HLDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("displayName", name);
        bundle.putString("avatarUrl", profilePicUrl);
        bundle.putString("userId", userId);
        bundle.putString("type", "alertReceptionVideoRequest");
        newFragment.setArguments(bundle);
        return newFragment;
    }

    public static HLDialogFragment newRemoveParticipant(StateParticipant participant) {
        HLDialogFragment newFragment = new HLDialogFragment();
        // Assigned directly as well, so getParticipant works before onCreateDialog has run.
        newFragment.participant = participant;
        Bundle bundle = new Bundle();
        bundle.putSerializable("participant", participant);
        bundle.putString("type", REMOVE_PARTICIPANT_TAG);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    /**
     * currentCallQuality must be an HLCallQuality.Status ordinal; a value outside values() makes
     * onCreateDialog throw ArrayIndexOutOfBoundsException.
     */
    public static HLDialogFragment newCallQualitySelection(int currentCallQuality) {
        HLDialogFragment newFragment = new HLDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", CALL_QUALITY_SELECTION_TAG);
        bundle.putInt("currentCallQuality", currentCallQuality);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    /**
     * Stores no message, so getInt("message") reads 0 and onCreateDialog falls through to the
     * spinner with no text.
     */
    public static HLDialogFragment newBackgroundBadAlert() {
        HLDialogFragment newFragment = new HLDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", "alertBackgroundBad");
        newFragment.setArguments(bundle);
        return newFragment;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast throws when the host doesn't implement the interface; the error is only
            // logged, and listener keeps its earlier value, which is null on a new fragment.
            listener = (HLDialogListener) context;
        } catch (ClassCastException e) {
            Timber.e(e, "%s must implement HLDialogListener", context.toString());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Only a fragment shown under RECEPTION_REQUEST_TAG turns cancellation into a negative
        // answer, and only if a listener is set; other dialogs are cancelled without notice,
        // including any shown with a null tag.
        if (getTag() != null && getTag().equals(RECEPTION_REQUEST_TAG)) {
            if (listener != null) {
                listener.onNegativeClick(HLDialogFragment.this);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Every branch keys on the "type" argument, so the fragment must come from a factory;
        // without arguments, getArguments() returns null and this line throws.
        if (TextUtils.equals(getArguments().getString("type"), "alert")) {
            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(getArguments().getInt("title"))
                    .setMessage(getArguments().getInt("message"))
                    .setPositiveButton(android.R.string.ok, this)
                    .create();
        } else if (TextUtils.equals(getArguments().getString("type"), "alertString")) {
            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(getArguments().getString("title"))
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(android.R.string.ok, this)
                    .create();
        } else if (TextUtils.equals(getArguments().getString("type"), "alertStringWithCancel")) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            if (getArguments().containsKey("title"))
                builder.setTitle(getArguments().getString("title"));
            builder.setMessage(getArguments().getString("message"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null) listener.onPositiveClick(HLDialogFragment.this);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            if (listener != null)
                                listener.onNegativeClick(HLDialogFragment.this);
                        }
                    });
            return builder.create();
        } else if (TextUtils.equals(getArguments().getString("type"), "alertReceptionVideoRequest")) {
            // Use the Builder class for convenient dialog construction
            userId = getArguments().getString("userId");
            // Join request dialog: a custom layout with avatar, message and accept/decline views
            // instead of standard dialog buttons.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

            // Get the layout inflater
            LayoutInflater inflater = requireActivity().getLayoutInflater();

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View view = inflater.inflate(R.layout.participant_request_layout, null);
            AppCompatImageView avatar = view.findViewById(R.id.avatar);
            // The avatar is loaded through MediaUtils from the URL given to
            // newReceptionVideoRequest.
            MediaUtils.getInstance().loadAvatarUrl(getArguments().getString("avatarUrl"), avatar);
            // Accept and decline are plain views in the layout, not dialog buttons, so a tap only
            // notifies the listener; the dialog stays open until code dismisses it, for example
            // through dismissDialogByTag.
            view.findViewById(R.id.decline_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onNegativeClick(HLDialogFragment.this);
                }
            });
            view.findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPositiveClick(HLDialogFragment.this);
                }
            });
            ((TextView) view.findViewById(R.id.participant_wants_to_join_text))
                    .setText(getString(R.string.ALLOW_PARTICIPANT_TO_JOIN_MESSAGE,
                            getArguments().getString("displayName")));

            builder.setView(view);
            // Neither the back key nor an outside touch closes this dialog, so the host's answer
            // has to come through the two views.
            builder.setCancelable(false);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;

        } else if (TextUtils.equals(getArguments().getString("type"), REMOVE_PARTICIPANT_TAG)) {
            // Reloaded from the Bundle so the prompt still has its participant after the fragment
            // is recreated and the field has been reset.
            participant = (StateParticipant) getArguments().getSerializable("participant");
            String message = "";
            String positiveLabel = "";
            RoleType type = RoleType.FACE_TO_FACE;
            // The role comes from comparing the participant id with the helper and receiver ids in
            // HLGssVideoManager, and anyone else counts as FACE_TO_FACE; this needs a non-null
            // participant and id.
            if (participant.getParticipantId().equals(HLGssVideoManager.INSTANCE.getHelperId()))
                type = RoleType.HELPER;
            else if (participant.getParticipantId().equals(HLGssVideoManager.INSTANCE.getReceiverId()))
                type = RoleType.RECEIVER;
            // All three roles get the same text: the remove_participant_warning string filled with
            // participant.getName(), plus an OK label.
            switch (type) {
                case HELPER:
                case RECEIVER:
                case FACE_TO_FACE:
                    message = getString(R.string.remove_participant_warning, participant.getName());
                    positiveLabel = getString(android.R.string.ok);
                    break;
                default:
                    break;

            }

            // The positive button uses the label built above and the negative one uses cancel;
            // each notifies the listener only if one is set.
            return new MaterialAlertDialogBuilder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null) listener.onPositiveClick(HLDialogFragment.this);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog

                            if (listener != null)
                                listener.onNegativeClick(HLDialogFragment.this);
                        }
                    })
                    .create();
        } else if (TextUtils.equals(getArguments().getString("type"), CALL_QUALITY_SELECTION_TAG)) {

            int currentCallQuality = getArguments().getInt("currentCallQuality");
            // Preselects the current quality, so getCallQualitySelection returns it even if the
            // user never taps a row.
            quality = HLCallQuality.Status.values()[currentCallQuality];
            // Map the quality ordinal to its position in the menu (HD, SD, Audio+)
            int currentIndex = 0;
            // Menu rows are ordered HD, SD, Audio+; ordinal 1 maps to row 2 and ordinal 2 to row
            // 1. For example, currentCallQuality 2 checks the SD row, and any value other than 1
            // or 2 keeps row 0.
            switch (currentCallQuality) {
                case 0:
                    currentIndex = 0;
                    break;
                case 1:
                    currentIndex = 2;
                    break;
                case 2:
                    currentIndex = 1;
                    break;
            }


            // CallQualityAdapter receives the row labels and the same checked index passed to
            // setSingleChoiceItems, so both mark the current row.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(R.string.label_call_quality_main_option)
                    .setSingleChoiceItems(
                            new CallQualityAdapter(getActivity(),
                                    new CharSequence[]{
                                            getString(R.string.call_quality_menu_hd_video),
                                            getString(R.string.call_quality_menu_sd_video),
                                            getString(R.string.call_quality_menu_audio_plus)
                                    },
                                    currentIndex),
                            currentIndex,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Rows map back to statuses, and a which value other than 1 or
                                    // 2 falls to default and becomes R720P. A single-choice tap
                                    // doesn't close an AlertDialog, so the listener is called on
                                    // every tap and the host decides when to dismiss.
                                    switch (which) {
                                        case 1:
                                            // when is SD
                                            quality = HLCallQuality.Status.R480P;
                                            break;
                                        case 2:
                                            // when is Audio+
                                            quality = HLCallQuality.Status.AUDIO_PLUS;
                                            break;
                                        default:
                                            // when is HD
                                            quality = HLCallQuality.Status.R720P;
                                            break;
                                    }
                                    if (listener != null) listener.onPositiveClick(HLDialogFragment.this);
                                }
                            });

            return builder.create();
        } else if (TextUtils.equals(getArguments().getString("type"), AUDIO_PLUS_MODE_TAG)) {

            // OK reports positive and the retry button reports negative; setCancelable(false)
            // together with setCanceledOnTouchOutside(false) leaves those buttons as the only way
            // out.
            Dialog dialog = new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(getArguments().getString("title"))
                    .setMessage(Html.fromHtml(getArguments().getString("message")))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            listener.onPositiveClick(HLDialogFragment.this);
                        }
                    })
                    .setNegativeButton(R.string.retry_video_connection, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            listener.onNegativeClick(HLDialogFragment.this);
                        }
                    }).setCancelable(false)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;

        } else {
            // Fallback for alertBackgroundBad and any unknown type: a non-cancelable spinner whose
            // text is the "message" string resource when that ID is non-zero.
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if (getArguments().getInt("message") != 0)
                dialog.setMessage(getString(getArguments().getInt("message")));
            dialog.setCancelable(false);
            return dialog;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Serves as the OK handler for the "alert" and "alertString" types; it does nothing, and the
     * dialog closes on its own after the click.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
