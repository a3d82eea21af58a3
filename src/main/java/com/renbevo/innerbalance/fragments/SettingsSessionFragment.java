/*
 * Lets the user view and change session settings: music and sound effect volumes, vibration
 * feedback, challenge level, breath pacer interval, session timer, and an inspiration image, video
 * or soundtrack. onResume copies the stored SessionPreference into the widgets, and onPause copies
 * the widgets back and saves them. The timer dialog and onActivityResult save their own changes at
 * once. Picking media first checks the permissions that fit the running API level, then opens a
 * system picker whose result comes back through onActivityResult by request code. Each challenge
 * level change is also saved to the application's user record and sent to the server. When the
 * view is destroyed, the timer values are copied into public static fields.
 */
package com.renbevo.innerbalance.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.utils.SessionPreference;
import com.renbevo.innerbalance.utils.SessionTutorialsPreference;
import com.renbevo.innerbalance.views.IBPromptDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Widget fields are bound in onCreateView, and onResume, onPause and clearVisible rely on them, so
 * those methods must not run before the view exists.
 */
public class SettingsSessionFragment extends Fragment {

    /**
     * Set only in onDestroyView from sessionPreference; holds the timer length in minutes as it
     * stood when the view was last destroyed.
     */
    public static int timerSession;
    /**
     * Set only in onDestroyView; mirrors whether the timer ends the session, as stored when the
     * view was last destroyed.
     */
    public static boolean isTimerStopSessionControl;
    Switch swMusic;
    Switch swEffects;
    Switch swCoherenceChangeOnly;
    RatingBar rbChallengeLevel;
    SeekBar sbEffectsVolume;
    /**
     * Reread from shared preferences in onCreateView and onResume; every listener and lifecycle
     * method edits this one object, which savePreference writes back.
     */
    SessionPreference sessionPreference;
    SeekBar sbBreathPacerInterval;
    SeekBar sbMusicVolume;
    /**
     * Request code for the image or video picker; SELECT_SOUND marks the soundtrack picker, and
     * onActivityResult switches on the two.
     */
    private final int SELECT_MEDIA = 1;
    private final int SELECT_SOUND = 2;
    TextView textViewSessionpoints;
    Switch swSessionTimer, swSessionTimerControl;
    Switch swMediaVolume;
    TextView txtSessionTimer;
    /**
     * Scratch text for the timer label; it is reset to empty before each build so earlier text is
     * not kept.
     */
    String minutesDisplay = "";
    Switch swVibrateStart, swVibrateEnd, swVibrateCohChange;
    View view;
    /**
     * Backing field for getInstance; it stays null until the first call.
     */
    static SettingsSessionFragment settingsSessionFragment;
    /**
     * Localized minute formats, each filled with a number by String.format; format_minute is used
     * only when the value is exactly 1.
     */
    String format, format_minute;
    TextView txtSoundtrack, txtVibrationFeedback;
    LinearLayout VibrationFeedbackSection;
    IBApplication ibApplication;
    /**
     * Copy of the chosen inspiration media path; set when a pick succeeds and set to null by the
     * clear button.
     */
    String myInspiratioMediaPath;
    /**
     * One request code shared by every permission request made from this fragment.
     */
    private static final int REQUEST_PERMISSIONS_STORAGE = 21;
    /**
     * Read and write storage pair; the media click asks for both only on API 28 and lower.
     */
    private static String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Reread on create, resume and pause so the playHelpOnSessionStart flag checked by the music
     * switch matches the stored value.
     */
    SessionTutorialsPreference sessionTutorialsPreference;
    SharedPreferences shareprefTimerSession;

    /**
     * Hands out one shared fragment instance.
     */
    public static SettingsSessionFragment getInstance() {
        // Creates the instance on the first call only; later calls return that same object.
        if (settingsSessionFragment == null) settingsSessionFragment = new SettingsSessionFragment();
        return settingsSessionFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated without attaching to the container, since the fragment manager attaches it;
        // kept in view so clearVisible and the clear buttons can find children later.
        view = inflater.inflate(R.layout.fragment_settings_session, container, false);
        // The application object provides the user record that the challenge level listener
        // updates and saves.
        ibApplication = (IBApplication) getActivity().getApplication();
        format = getString(R.string.Minutes);
        format_minute = getString(R.string.Minute);

        // Only phones show the back control; its click listener below is attached on every device.
        if (BaseActivity.isPhone()) {
            (view.findViewById(R.id.vgBack_settings_session)).setVisibility(View.VISIBLE);
        }

        (view.findViewById(R.id.vgBack_settings_session)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the fragment back stack to leave this screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // Loaded here because the music switch listener reads it before onResume may have run.
        sessionTutorialsPreference = SessionTutorialsPreference.getInstance().readPreference(BaseActivity.getSharedPreference());

        //***********Music Setting*************//
        swMusic = (Switch) view.findViewById(R.id.swMusic);
        swMusic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Warns only when music is being turned on and the tutorial help flag is set;
                // turning music off passes through with no prompt.
                if (sessionTutorialsPreference.playHelpOnSessionStart && isChecked) {
                    IBPromptDialog.showIBPromptDialog(getResources().getString(R.string.soundtrack_warning),
                            getResources().getString(R.string.soundtrack_warning_message),
                            getResources().getString(R.string.Cancel),
                            getResources().getString(R.string.OK),
                            new IBPromptDialog.IBPromptDialogActionListener() {
                                @Override
                                public void onIBPromptDialogActionPerformed(int action) {
                                    if (action == IBPromptDialog.ACTION_BUTTON_LEFT) {
                                        // On Cancel, isChecked is true here, so the switch is
                                        // turned off again; that change calls this listener with
                                        // false, which the check above ignores.
                                        swMusic.setChecked(!isChecked);
                                    } else {
                                        // OK clears the help flag and saves it at once, so later
                                        // toggles skip the warning.
                                        sessionTutorialsPreference.playHelpOnSessionStart = false;
                                        sessionTutorialsPreference.savePreference(BaseActivity.getSharedPreference());
                                    }
                                }
                            }, getActivity());
                }
            }
        });
        swVibrateStart = (Switch) view.findViewById(R.id.swEffects_vibration_start);
        swVibrateEnd = (Switch) view.findViewById(R.id.swEffects_vibration_end);
        swVibrateCohChange = (Switch) view.findViewById(R.id.swEffects_vibration_change);
        sbMusicVolume = (SeekBar) view.findViewById(R.id.sbMusic);
        txtSoundtrack = (TextView) view.findViewById(R.id.txtSoundTrack);
        txtVibrationFeedback = (TextView) view.findViewById(R.id.settings_session_text_vibration);
        VibrationFeedbackSection = (LinearLayout) view.findViewById(R.id.FeedbackSection);
        // Chromebooks hide the whole vibration section and its heading.
        if (BaseActivity.isChromebook) {
            txtVibrationFeedback.setVisibility(View.GONE);
            VibrationFeedbackSection.setVisibility(View.GONE);
        }
        textViewSessionpoints = (TextView) view.findViewById(R.id.textViewSessionpoints);
        //***********Soundtrack Hover ********///
        txtSoundtrack.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                // Hover enter and move show a hand cursor, make the label clickable and consume
                // the event; other motion events return false and are left for the view.
                if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE || event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                    v.setPointerIcon(PointerIcon.getSystemIcon(v.getContext(), PointerIcon.TYPE_HAND));
                    txtSoundtrack.setClickable(true);
                    return true;
                }
                return false;
            }
        });
        //**********Soundtrack Click*************//
        txtSoundtrack.setOnClickListener(view -> {
            // SDK_INT above 32 means API 33 or later, where reading audio needs READ_MEDIA_AUDIO
            // rather than READ_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT > 32) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // This tap only asks for the permission and does not open a picker, so the
                    // user must tap again after granting it.
                    requestPermissions(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, REQUEST_PERMISSIONS_STORAGE);
                } else {
                    //******Select Soundtrack********//
                    if (!BaseActivity.isChromebook) {
                        // Devices other than Chromebooks use ACTION_PICK on the external audio
                        // collection; the result is handled under SELECT_SOUND.
                        Intent soundIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                        soundIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivityForResult(soundIntent, SELECT_SOUND);
                    }
                    if (BaseActivity.isChromebook) {
                        // Chromebooks use ACTION_GET_CONTENT; setType clears the collection URI
                        // given to the constructor, so the picker is chosen by the audio MIME type
                        // alone.
                        Intent selectSound = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                        selectSound.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        selectSound.setType("audio/*");
                        startActivityForResult(selectSound, SELECT_SOUND);
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_STORAGE);
                } else {
                    //******Select Soundtrack********//
                    if (!BaseActivity.isChromebook) {
                        Intent soundIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                        soundIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivityForResult(soundIntent, SELECT_SOUND);
                    }
                    if (BaseActivity.isChromebook) {
                        Intent selectSound = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                        selectSound.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        selectSound.setType("audio/*");
                        startActivityForResult(selectSound, SELECT_SOUND);
                    }
                }
            } else {
                //******Select Soundtrack********//
                Intent soundIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                soundIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(soundIntent, SELECT_SOUND);
            }
        });

        swEffects = (Switch) view.findViewById(R.id.swEffects);
        sbEffectsVolume = (SeekBar) view.findViewById(R.id.sbEffects);
        swCoherenceChangeOnly = (Switch) view.findViewById(R.id.swCoherenceChangeOnly);
        rbChallengeLevel = (RatingBar) view.findViewById(R.id.rbChallengeLevel);
        sbBreathPacerInterval = view.findViewById(R.id.sbBreathPacerInterval);
        // Read before the seek bar listener is set, because that listener uses the breath pacer
        // range from this object.
        sessionPreference = SessionPreference.getInstance().readPreference(BaseActivity.getSharedPreference());
        sbBreathPacerInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The seek bar starts at zero, so the shown interval is progress plus the range's
                // lower bound; with a lower bound of 4, progress 2 shows 6.
                textViewSessionpoints.setText(String.valueOf(i + sessionPreference.breathPacerRange.getLower()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        //*************Session Timer Settings*******************//

        swSessionTimer = (Switch) view.findViewById(R.id.swSessionTimer);
        swSessionTimer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The stop-session switch can be used only while the timer is on; turning the
                // timer off also unchecks it, so timerStopsSession is saved as false.
                swSessionTimerControl.setEnabled(b);
                if (!b) {
                    swSessionTimerControl.setChecked(false);
                }
            }
        });

        // Assigned after the timer listener is registered; the listener reads it only when a check
        // changes, which first happens in onResume.
        swSessionTimerControl = view.findViewById(R.id.swSessionTimerControl);
        txtSessionTimer = view.findViewById(R.id.txtTimerValue);

        (view.findViewById(R.id.txtEditTimer)).setOnHoverListener((v, event) -> {
            addVisualHighlighting(true);
            // Any hover event shows a hand cursor and is consumed.
            v.setPointerIcon(PointerIcon.getSystemIcon(v.getContext(), PointerIcon.TYPE_HAND));
            return true;
        });
        (view.findViewById(R.id.txtEditTimer)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A RelativeLayout wraps the picker so it can be centered horizontally inside the
                // dialog.
                RelativeLayout vg = new RelativeLayout(getActivity());
                RelativeLayout.LayoutParams paramPanel = new RelativeLayout.LayoutParams(50, 50);
                RelativeLayout.LayoutParams paramPicker = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                paramPicker.addRule(RelativeLayout.CENTER_HORIZONTAL);

                final NumberPicker aNumberPicker = new NumberPicker(getActivity());

                // The timer can be set from 1 to 60 minutes, and the stored value is selected when
                // the dialog opens.
                aNumberPicker.setMaxValue(60);
                aNumberPicker.setMinValue(1);
                aNumberPicker.setValue(sessionPreference.timerIntervalMinutes);

                vg.setLayoutParams(paramPanel);
                vg.addView(aNumberPicker, paramPicker);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(getResources().getString(R.string.select_interval));

                builder.setView(vg);
                // The dialog is not cancelable, so a back press or an outside tap does not close
                // it; only the two buttons do.
                builder.setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.OK),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        minutesDisplay = "";
                                        // For example, 1 uses the singular format and 25 uses the
                                        // plural one; either result starts with a space.
                                        if (aNumberPicker.getValue() == 1) {
                                            minutesDisplay = minutesDisplay + " " + String.format(format_minute, aNumberPicker.getValue());
                                        } else {
                                            minutesDisplay = minutesDisplay + " " + String.format(format, aNumberPicker.getValue());
                                        }

                                        txtSessionTimer.setText(minutesDisplay);
                                        // The timer length is saved as soon as OK is pressed,
                                        // unlike the other widgets, whose values are written in
                                        // onPause.
                                        sessionPreference.timerIntervalMinutes = aNumberPicker.getValue();
                                        sessionPreference.savePreference(BaseActivity.getSharedPreference());
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.Cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Cancel closes the dialog and leaves the stored interval
                                        // unchanged.
                                        dialog.cancel();
                                    }
                                });

                builder.create().show();
            }
        });
        //*******txtMediaClear Click *********//
        (view.findViewById(R.id.txtMediaClear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the stored media path and its copy and hides the clear button; the null
                // path is written on the next savePreference call, such as in onPause.
                sessionPreference.inspirationMediaPath = null;
                myInspiratioMediaPath = null;
                SettingsSessionFragment.this.view.findViewById(R.id.txtMediaClear).setVisibility(View.INVISIBLE);
            }
        });
        //*******txtSoundTrackClear Click *********//
        (view.findViewById(R.id.txtSoundTrackClear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears only the soundtrack path; like the media clear, it is written on the next
                // savePreference call.
                sessionPreference.inspirationSoundtrackPath = null;
                SettingsSessionFragment.this.view.findViewById(R.id.txtSoundTrackClear).setVisibility(View.INVISIBLE);
            }
        });
        //**********Settings Media Sound ********//
        swMediaVolume = (Switch) view.findViewById(R.id.swMediaSound);

        //**********Settings Media ********//
        (view.findViewById(R.id.txtMedia)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On API 33 and later, the image permission status alone decides whether to ask;
                // the request covers images, video and audio together.
                if (Build.VERSION.SDK_INT > 32) {
                    int permissoinStatusImages = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES);
                    int permissoinStatusVideo = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_VIDEO);
                    CharSequence[] typeMedia = {"Images", "Video"};
                    if (permissoinStatusImages != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VIDEO,
                                Manifest.permission.READ_MEDIA_AUDIO,
                        }, REQUEST_PERMISSIONS_STORAGE);
                    } else {
                        // The left button picks an image and the right button picks a video; both
                        // results return under SELECT_MEDIA.
                        IBPromptDialog.showIBPromptDialog(getResources().getString(R.string.Media), getResources().getString(R.string.select_media), getResources().getString(R.string.Image), getResources().getString(R.string.Video),
                                new IBPromptDialog.IBPromptDialogActionListener() {
                                    @Override
                                    public void onIBPromptDialogActionPerformed(int action) {
                                        if (action == IBPromptDialog.ACTION_BUTTON_LEFT) {
                                            // Phones use ACTION_PICK; setType clears the
                                            // collection URI given to the constructor, so the
                                            // picker is matched by MIME type.
                                            if (BaseActivity.isPhone()) {
                                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                photoPickerIntent.setType("image/*");
                                                startActivityForResult(photoPickerIntent, SELECT_MEDIA);

                                            } else {
                                                // Tablets and other devices use ACTION_GET_CONTENT
                                                // and ask for read and write grants on the returned
                                                // URI.
                                                Intent imagePickerIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                imagePickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                                imagePickerIntent.setType("image/*");
                                                startActivityForResult(imagePickerIntent, SELECT_MEDIA);
                                            }
                                        } else if (action == IBPromptDialog.ACTION_BUTTON_RIGHT) {
                                            if (BaseActivity.isPhone()) {
                                                // Set the Data and Type to get all Videos types:
                                                Intent videoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                                videoPickerIntent.setType("video/*");
                                                startActivityForResult(videoPickerIntent, SELECT_MEDIA);
                                            } else {
                                                Intent videoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                                videoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                                videoPickerIntent.setType("video/*");
                                                startActivityForResult(videoPickerIntent, SELECT_MEDIA);
                                            }
                                        }
                                    }
                                }, getActivity());
                    }
                } else {
                    // Below API 33 a READ_EXTERNAL_STORAGE check covers both images and video, and
                    // up to API 28 WRITE_EXTERNAL_STORAGE is also needed to store a picked image.
                    // This branch has no separate pre-API-23 path.
                    int permissoinStatus = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                    // For example, on API 28 with read granted and write denied, the status
                    // becomes denied and both permissions are requested.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && permissoinStatus == PackageManager.PERMISSION_GRANTED) {
                        permissoinStatus = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    CharSequence[] typeMedia = {"Images", "Video"};
                    if (permissoinStatus != PackageManager.PERMISSION_GRANTED) {
                        // API 28 and lower asks for the read and write pair; API 29 to 32 asks for
                        // read only.
                        requestPermissions(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? STORAGE_PERMISSIONS : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_STORAGE);
                    } else {
                        IBPromptDialog.showIBPromptDialog(getResources().getString(R.string.Media), getResources().getString(R.string.select_media), getResources().getString(R.string.Image), getResources().getString(R.string.Video),
                                new IBPromptDialog.IBPromptDialogActionListener() {
                                    @Override
                                    public void onIBPromptDialogActionPerformed(int action) {
                                        if (action == IBPromptDialog.ACTION_BUTTON_LEFT) {

                                            if (BaseActivity.isPhone()) {
                                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                photoPickerIntent.setType("image/*");
                                                startActivityForResult(photoPickerIntent, SELECT_MEDIA);

                                            } else {
                                                Intent imagePickerIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                imagePickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                                imagePickerIntent.setType("image/*");
                                                startActivityForResult(imagePickerIntent, SELECT_MEDIA);
                                            }
                                        } else if (action == IBPromptDialog.ACTION_BUTTON_RIGHT) {
                                            if (BaseActivity.isPhone()) {
                                                // Set the Data and Type to get all Videos types:
                                                Intent videoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                                videoPickerIntent.setType("video/*");
                                                startActivityForResult(videoPickerIntent, SELECT_MEDIA);
                                            } else {
                                                Intent videoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                                videoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                                videoPickerIntent.setType("video/*");
                                                startActivityForResult(videoPickerIntent, SELECT_MEDIA);
                                            }
                                        }
                                    }
                                }, getActivity());
                    }
                }
            }
        });

        //***********Set Default rating *************//
        rbChallengeLevel.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // A rating below one star is raised to 1; fromUser is not checked, so this
                // listener also runs for ratings set in code, including this reset and the
                // setProgress call in onResume.
                if (rating < 1.0f) {
                    ratingBar.setRating(1.0f);
                }
                // The JSON body holds the user token and the bar's progress, not the float rating;
                // the same progress value is stored locally.
                Map<String, Object> userMap = new ArrayMap<>();
                userMap.put("Token", ibApplication.user.userToken);
                userMap.put("DefaultChallengeLevel", rbChallengeLevel.getProgress());
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), (new JSONObject(userMap)).toString());
                final Call<ResponseBody> call = BaseActivity.ibapiInterface.updateUser(ibApplication.user.user_uuid, body);
                // The local user record is updated and saved before the request runs, whatever the
                // server answers.
                ibApplication.user.defaultChallengeLevel = rbChallengeLevel.getProgress();
                ibApplication.user.save();

                // The update runs asynchronously; both callbacks only log, so a failed request
                // leaves the local value as it is.
                call.enqueue(new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        Log.d("DefaultChallengeLevel update", "Success" + response.toString());
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                        Log.d("DefaultChallengeLevel update", "Failure" + throwable.toString());
                    }

                });
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both preference objects are reloaded on every resume, so changes saved elsewhere appear
        // when the screen returns.
        sessionTutorialsPreference = SessionTutorialsPreference.getInstance().readPreference(BaseActivity.getSharedPreference());
        sessionPreference = SessionPreference.getInstance().readPreference(BaseActivity.getSharedPreference());

        swMusic.setChecked(sessionPreference.musicEnabled);
        // Both volume bars span zero to the upper bound of volumeRange, and the stored volumes
        // become their progress.
        sbMusicVolume.setMax(sessionPreference.volumeRange.getUpper());
        sbMusicVolume.setProgress(sessionPreference.musicVolume);

        swVibrateStart.setChecked(sessionPreference.vibrateStartEnabled);
        swVibrateEnd.setChecked(sessionPreference.vibrateEndEnabled);
        swVibrateCohChange.setChecked(sessionPreference.vibrateChangeEnabled);

        swEffects.setChecked(sessionPreference.soundEffectsEnabled);
        sbEffectsVolume.setMax(sessionPreference.volumeRange.getUpper());
        sbEffectsVolume.setProgress(sessionPreference.soundEffectsVolume);
        swCoherenceChangeOnly.setChecked(sessionPreference.soundEffectsForCoherenceChangeOnly);

        // With a max of 4, the bar's progress runs from 0 to 4, and the stored challengeLevel is
        // set as progress.
        rbChallengeLevel.setMax(4);
        rbChallengeLevel.setProgress(sessionPreference.challengeLevel);

        // The bar holds an offset from the lower bound; with a range of 4 to 10 and 6 seconds
        // stored, max is 6 and progress is 2.
        sbBreathPacerInterval.setMax(sessionPreference.breathPacerRange.getUpper() - sessionPreference.breathPacerRange.getLower());
        sbBreathPacerInterval.setProgress(sessionPreference.breathPacerIntervalSeconds - sessionPreference.breathPacerRange.getLower());

        swSessionTimer.setChecked(sessionPreference.timerOn);
        swSessionTimerControl.setEnabled(swSessionTimer.isChecked());
        // A timer that is off forces timerStopsSession to false, just as the timer switch listener
        // does.
        sessionPreference.timerStopsSession = swSessionTimer.isChecked() ? sessionPreference.timerStopsSession : false;
        swSessionTimerControl.setChecked(sessionPreference.timerStopsSession);

        String timerValueText = sessionPreference.timerIntervalMinutes == 1
                ? String.valueOf(sessionPreference.timerIntervalMinutes) + " minute"
                : String.valueOf(sessionPreference.timerIntervalMinutes) + " minutes";
        txtSessionTimer.setText(timerValueText);
        textViewSessionpoints.setText(String.valueOf(sbBreathPacerInterval.getProgress() + sessionPreference.breathPacerRange.getLower()));

        swMediaVolume.setChecked(sessionPreference.inspirationMediaSoundEnabled);

        // The timer label is built from the localized formats, with the singular format for
        // exactly one minute.
        minutesDisplay = "";
        if (SessionPreference.getInstance().timerIntervalMinutes == 1) {
            minutesDisplay = minutesDisplay + " " + String.format(format_minute, SessionPreference.getInstance().timerIntervalMinutes);
        } else {
            minutesDisplay = minutesDisplay + " " + String.format(format, SessionPreference.getInstance().timerIntervalMinutes);
        }
        txtSessionTimer.setText(minutesDisplay);

        // Runs last so the clear buttons match the paths loaded above.
        clearVisible();
    }
    private void addVisualHighlighting(boolean isVisible) {
    }
    @Override
    public void onPause() {
        super.onPause();
        // Every widget value is copied back into sessionPreference before the single save below.
        sessionPreference.musicEnabled = swMusic.isChecked();
        sessionPreference.musicVolume = sbMusicVolume.getProgress();
        sessionPreference.soundEffectsEnabled = swEffects.isChecked();
        sessionPreference.soundEffectsVolume = sbEffectsVolume.getProgress();
        sessionPreference.soundEffectsForCoherenceChangeOnly = swCoherenceChangeOnly.isChecked();
        sessionPreference.challengeLevel = rbChallengeLevel.getProgress();
        // Reverses the offset set in onResume: progress 2 with a lower bound of 4 stores 6
        // seconds.
        sessionPreference.breathPacerIntervalSeconds = sbBreathPacerInterval.getProgress() + sessionPreference.breathPacerRange.getLower();
        sessionPreference.timerOn = swSessionTimer.isChecked();
        // Holds false whenever the timer is off, since the timer listener unchecks this switch.
        sessionPreference.timerStopsSession = swSessionTimerControl.isChecked();
        sessionPreference.inspirationMediaSoundEnabled = swMediaVolume.isChecked();
        sessionPreference.vibrateStartEnabled = swVibrateStart.isChecked();
        sessionPreference.vibrateEndEnabled = swVibrateEnd.isChecked();
        sessionPreference.vibrateChangeEnabled = swVibrateCohChange.isChecked();

        sessionPreference.savePreference(BaseActivity.getSharedPreference());
        // Reloads the tutorial flags so the music warning reflects any change saved from the
        // prompt.
        sessionTutorialsPreference = SessionTutorialsPreference.getInstance().readPreference(BaseActivity.getSharedPreference());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnFromMedia) {
        super.onActivityResult(requestCode, resultCode, returnFromMedia);
        // The request code tells the media picker result from the soundtrack picker result.
        switch (requestCode) {
            case SELECT_MEDIA:
                // Any result other than OK, such as a cancelled picker, leaves the stored paths
                // unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Uri uri = returnFromMedia.getData();
                        String dataString = returnFromMedia.getDataString();
                        // The content resolver supplies the MIME type; if it is null, startsWith
                        // throws and the catch below leaves the preferences as they were.
                        String type = getActivity().getContentResolver().getType(uri);
                        String selectedMediaPath;

                        // A picked image is decoded and inserted into MediaStore as a new JPEG,
                        // then that copy's file path is read and stored.
                        if (type.startsWith("image")) {
                            String actualPath = getRealPathFromURI(getActivity(), uri);
                            selectedMediaPath = getRealPathFromUri(getActivity(),Uri.parse(actualPath));
                        } else {
                            if (BaseActivity.isChromebook) {
                                File file = new File(uri.getPath());
                                // On Chromebooks the stored path is the URI path up to its first
                                // colon; for example, a path such as /a/b:c keeps /a/b.
                                selectedMediaPath = file.getPath().split(":")[0];
                                Log.i("Videopath",selectedMediaPath);
                            } else {
                                selectedMediaPath = getRealPathFromURIVideo(getActivity(), uri);
                            }
                        }
                        // The MIME type is stored together with the path.
                        sessionPreference.inspirationMediaPathType = type;
                        sessionPreference.inspirationMediaPath = selectedMediaPath.toString();
                        myInspiratioMediaPath = selectedMediaPath;
                    } catch (Exception e) {
                        // Any exception is printed and the media fields keep their earlier values.
                        e.printStackTrace();
                    }
                }
                break;

            case SELECT_SOUND:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Uri uri = returnFromMedia.getData();
                        // The URI string is stored first; on Chromebooks it is then replaced by
                        // the URI's path part as a file path.
                        sessionPreference.inspirationSoundtrackPath = uri.toString();
                        if(BaseActivity.isChromebook) {
                            File file = new File(uri.getPath());
                            sessionPreference.inspirationSoundtrackPath = file.toString();
                         }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        // Saves after every result, including unknown request codes and cancelled pickers.
        sessionPreference.savePreference(BaseActivity.getSharedPreference());
    }

    /**
     * Each clear button is visible only while its path is stored; INVISIBLE keeps the button's
     * space in the layout.
     */
    public void clearVisible() {
        if (sessionPreference.inspirationMediaPath == null) {
            (view.findViewById(R.id.txtMediaClear)).setVisibility(View.INVISIBLE);
        } else {
            (view.findViewById(R.id.txtMediaClear)).setVisibility(View.VISIBLE);
        }

        if (sessionPreference.inspirationSoundtrackPath == null) {
            (view.findViewById(R.id.txtSoundTrackClear)).setVisibility(View.INVISIBLE);
        } else {
            (view.findViewById(R.id.txtSoundTrackClear)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the content URI string of a new MediaStore copy of the image, not a file path; the
     * input stream is closed in finally whether or not decoding succeeds.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        InputStream imageStream = null;
        try {
            imageStream = context.getContentResolver().openInputStream(
                    uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeStream(imageStream);
        } finally {
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return writeToTempImageAndGetPathUri(context, bmp).toString();
    }

    /**
     * Inserts the bitmap into the MediaStore image collection with a title of IMG_ followed by the
     * current date text, and parses the returned string into a Uri.
     */
    public static Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "IMG_" + Calendar.getInstance().getTime(), null);
        return Uri.parse(path);
    }

    /**
     * Reads the DATA column of the first row for the given URI; getColumnIndexOrThrow throws if
     * the column is missing, and the cursor is closed in finally either way.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Takes the part after the colon of a document id, for example 42 from video:42, and looks
     * that _ID up in the external video collection; it returns an empty string if no row matches.
     */
    public static String getRealPathFromURIVideo(Context contextu, Uri uri) {
        Cursor cursor = null;
        try {
            String id = DocumentsContract.getDocumentId(uri);
            id = id.split(":")[1];
            String[] column = {MediaStore.Video.Media.DATA};
            String selection = MediaStore.Video.Media._ID + "=?";
            cursor = contextu.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    column, selection, new String[]{id}, null);
            String filePath = "";
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
            return filePath;
        } catch (Exception e) {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = contextu.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Copies the timer length and the stop-session flag into the static fields when the view is
     * destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //Session Setting for Session Timer
        timerSession = sessionPreference.timerIntervalMinutes;
        //Flag to set timer in session started or not
        isTimerStopSessionControl = sessionPreference.timerStopsSession;
    }
}
