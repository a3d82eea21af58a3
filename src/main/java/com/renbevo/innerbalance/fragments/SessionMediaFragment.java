/*
 * Shows the session's inspiration media in a fragment: either a still image or a looping video.
 * The fragment stays registered with the application as a sensor-data listener from onCreate to
 * onDestroy. renderMediaView rereads the media path and type from the session preferences each
 * time it runs. It runs after the first layout gives the view a size, on resume, and when the
 * session enters the running state. Images are decoded, rotated by their EXIF orientation and
 * shown in the image view; videos get a thumbnail background and only start once a session is
 * running. The length field carries the video position across pause and resume so playback can
 * seek back to it.
 */
package com.renbevo.innerbalance.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.renbevo.hmbase.IBI;
import com.renbevo.hmbase.Point;
import com.renbevo.innerbalance.IBApplication;
import com.renbevo.innerbalance.R;
import com.renbevo.innerbalance.activities.BaseActivity;
import com.renbevo.innerbalance.sensor.IBSensorDataListener;
import com.renbevo.innerbalance.utils.SessionPreference;
import com.renbevo.innerbalance.utils.UserPrefDefinitions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SessionMediaFragment extends Fragment implements IBSensorDataListener{

    private static final String TAG = "SessionMediaFragment";
    /**
     * Shared instance handed out by getInstance; getNewInstance replaces it, and removeInstance
     * clears it so the next getInstance builds a fresh one.
     */
    private static SessionMediaFragment sessionMediaFragment = null;
    Context context;
    private ImageView imageView;
    private View rootView;
    public VideoView videoView;
    MediaPlayer audioPlayer;
    /**
     * Measured size of the root view, set by the first global layout pass; width stays zero until
     * then, and renderMediaView does not show image or video while it is zero.
     */
    private int width;
    private int height;
    /**
     * Holds the first path renderMediaView reads; later calls compare the current path against it.
     */
    private String lastPathMedia;
    /**
     * Music volume as a fraction: the stored value is cast to float before dividing, so 75 gives
     * 0.75.
     */
    float volume_music;
    /**
     * True while the session is running; playVideo only starts playback when this is set.
     */
    boolean isSessionStarted=false;
    /**
     * Video position in milliseconds, saved on pause and used by playVideo to seek; reset to zero
     * when the session starts or stops.
     */
    public int length = 0;
    private SessionPreference sessionPreference;

    /**
     * Retaining the instance keeps this fragment object, and with it rootView and the media state,
     * across activity re-creation.
     */
    public SessionMediaFragment() {
        // Required empty public constructor
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A retained instance still holds its old root view, so it is removed from the container
        // and reused instead of inflating a second one.
        if (rootView!= null) {
            container.removeView(rootView);
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_session_media, container, false);
        imageView = (ImageView) rootView.findViewById(R.id.imgPic);
        videoView = (VideoView) rootView.findViewById(R.id.videoview);

        // Width and height are only known after layout, so rendering waits for the first global
        // layout pass.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the listener runs once; later layout passes do not re-render.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                width = rootView.getMeasuredWidth();
                height = rootView.getMeasuredHeight();
                renderMediaView();
            }
        });
        return  rootView;

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Joins the application's listener collection so onStateChange receives session state
        // changes; onDestroy removes it again.
        IBApplication app = (IBApplication) getActivity().getApplicationContext();
        app.ibSensorDataListeners.add(this);
    }

    @Override
    public void onDestroy() {
        IBApplication app = (IBApplication) getActivity().getApplicationContext();
        app.ibSensorDataListeners.remove(this);
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context){
        this.context = context;
        super.onAttach(context);
    }


    public static SessionMediaFragment getInstance() {
        if (sessionMediaFragment == null) {
            sessionMediaFragment = new SessionMediaFragment();
        }
        return sessionMediaFragment;
    }
    public static SessionMediaFragment getNewInstance() {
            sessionMediaFragment = new SessionMediaFragment();

        return sessionMediaFragment;
    }
    public void removeInstance(){
        sessionMediaFragment = null;
    }


    /**
     * Shows the bundled default picture when path is "empty", otherwise the image file at path.
     * EXIF orientation 6, 3 and 8 rotate by 90, 180 and 270 degrees; any other value leaves the
     * matrix as identity.
     */
    private void generateScaledImage(String path, String type, ImageView ivImage, int showWidth, int showHeight) {
        try {
            Bitmap bitmap = null;
            if (path.equals("empty")) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.raw.img_default_picture);
            } else {
                File f = new File(path);
                Uri imageUri = Uri.fromFile(f);
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                // If reading EXIF or resizing throws, this catch keeps the bitmap decoded so far,
                // and the view still receives it.
                try {
                    ExifInterface ei = new ExifInterface(path);
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    Log.d("EXIF", "Exif: " + orientation);
                    Matrix matrix = new Matrix();
                    if (orientation == 6) {
                        matrix.postRotate(90);
                    } else if (orientation == 3) {
                        matrix.postRotate(180);
                    } else if (orientation == 8) {
                        matrix.postRotate(270);
                    }
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap


                    int heightBitmap = bitmap.getHeight();
                    // Only images wider than 2500 and taller than 3500 pixels after rotation are
                    // decoded again at half size, e.g. 3000x4000 becomes 1500x2000, and the same
                    // rotation is then applied to the new decode.
                    if (bitmap.getWidth() > 2500 && heightBitmap > 3500) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 2;
                        bitmap = BitmapFactory.decodeFile(path, options);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        System.out.println("Need to resize");
                    }

                } catch (Exception e) {

                }
            }
            // Reached from both branches; an exception anywhere outside the inner catch lands in
            // the outer catch, which only logs the message.
            ivImage.setVisibility(View.VISIBLE);
            ivImage.setImageBitmap(bitmap);
            ivImage.postInvalidate();
        } catch (Exception e) {
            Log.e("Loading MEDIA", "" + e.getMessage());
        }
    }

    /**
     * Only URIs with an authority are handled. The image is decoded and stored again in
     * MediaStore, and its new URI is returned. A URI without an authority, a missing file, an
     * undecodable image or a failed insert gives null. The stream is closed in every case.
     */
    public static java.lang.String getImageUrlWithAuthority(Context context, Uri uri) {
        InputStream is = null;
        if (uri.getAuthority() != null) {
            try {
                is = context.getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                return writeToTempImageAndGetPathUri(context, bmp).toString();
            } catch (FileNotFoundException | NullPointerException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 into memory, then inserts it into the shared
     * image store under the title "Title" and parses the returned string as a URI.
     */
    public static Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    @Override
    public void onResume(){
        super.onResume();

        // A video still playing on resume is paused and its position saved; otherwise the media is
        // rendered again from the current preferences.
        if(videoView!=null) {
            if (videoView.isPlaying()) {
                videoView.pause();
                length = videoView.getCurrentPosition();
            } else {
                renderMediaView();
            }
        }
        // Uses the preference object loaded by the last checkMediaConetentToShow call; e.g. 40
        // gives 0.4.
        volume_music= (float) sessionPreference.musicVolume/100;
    }

    /**
     * Reads the media path, then picks a view. A null path stops any video and shows the default
     * picture. Otherwise a stored type starting with "image" goes to the image view and any other
     * type goes to playVideo, but only once width is non-zero.
     */
    public void renderMediaView(){

        String MediaPath = checkMediaConetentToShow();
        Log.d(TAG,"MEDIA PATH: " + MediaPath);

        // The first path read is kept as the reference for later calls.
        if (lastPathMedia == null) { lastPathMedia = MediaPath; }
        if (MediaPath != null) {
            if (lastPathMedia.equals(MediaPath)) {
                try {
                    if (width != 0) {
                        ContentResolver cR = getActivity().getContentResolver();

                        // The choice uses the type string stored in preferences, not the path
                        // itself.
                        if (sessionPreference.inspirationMediaPathType.startsWith("image")) {
                            videoView.setVisibility(View.GONE);
                            generateScaledImage(MediaPath, "type", imageView, width, height);
                        } else {
                            imageView.invalidate();
                            imageView.setVisibility(View.GONE);
                            playVideo(MediaPath);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                try {
                    if (width != 0) {
                        ContentResolver cR = getActivity().getContentResolver();
                        String type = cR.getType(Uri.parse(MediaPath));

                        if (sessionPreference.inspirationMediaPathType.startsWith("image")) {
                            videoView.setVisibility(View.GONE);
                            generateScaledImage(MediaPath, "type", imageView, width, height);

                        } else {
                            imageView.invalidate();
                            imageView.setVisibility(View.GONE);
                            playVideo(MediaPath);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With no media chosen, playback stops and the default image is shown; the video view
            // is only set to GONE once the layout size is known.
            try {
                stopVideo();
                if (width != 0) {
                    videoView.setVisibility(View.GONE);
                }
                generateScaledImage("empty", "image", imageView, width, height);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the video view's height to 130 pixels, shows a thumbnail as its background, and sets
     * the video URI. Playback starts here, seeking to length, only when the session has started.
     * The prepared listener makes the video loop and sets its volume from the sound setting.
     */
    public void playVideo(String path) {
        try {
            RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            videoParams.height = 130;
            videoView.setLayoutParams(videoParams);
            Bitmap thumb;
            // From API 29 the thumbnail comes from the File overload with a 512x384 target size;
            // earlier versions use the path-based mini thumbnail.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
               Size thumbSize= new Size(512, 384);
               CancellationSignal cancellationSignal = new CancellationSignal();
               thumb = ThumbnailUtils.createVideoThumbnail(new File(path), thumbSize, cancellationSignal);
            }else {
                thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);

            }

            BitmapDrawable draw = new BitmapDrawable(getResources(), thumb);
            videoView.setBackground(draw);
            videoView.setVisibility(View.VISIBLE);
            // On Chromebook the path is appended to the external storage directory to form the URI
            // string.
            if(BaseActivity.isChromebook) {
                /**
                 If Chome Version activated
                 */
                Uri uri = Uri.parse(Environment.getExternalStorageDirectory() + path);
                String theauthority = uri.getAuthority();
                videoView.setVideoURI(uri);
            } else {
                Uri uri = Uri.parse(path);
                videoView.setVideoURI(uri);
            }

            videoView.requestFocus();

            if (isSessionStarted){
                // Clearing the thumbnail background lets the video frames show once playback
                // starts.
                videoView.setBackground(null);
                videoView.seekTo(length);
                videoView.start();
            }

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.setLooping(true);
                    // Volume is all or nothing: 1 when inspiration sound is on, 0 otherwise.
                    float volume = sessionPreference.inspirationMediaSoundEnabled ? 1 : 0;
                    mediaPlayer.setVolume(volume, volume);

                    IBApplication app = (IBApplication)getActivity().getApplicationContext();
                    UserPrefDefinitions.SessionState ss = app.getSessionState();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * stopPlayback releases the player after pausing, so playing again goes through playVideo,
     * which sets the URI anew.
     */
    public void pauseVideo() {
        try {
            if (videoView != null) {
                videoView.pause();
                videoView.stopPlayback();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stops playback and hides the video view while keeping its space in the layout.
     */
    public void stopVideo() {
        try {
            if (videoView != null) {
                videoView.stopPlayback();
            }
            videoView.setVisibility(View.INVISIBLE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Replaces any prepared listener, including the looping one set by playVideo, with one that
     * sets both channels to zero when the video is next prepared.
     */
    public void setVolume(String sound){
        try {
            if (videoView != null) {
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.setVolume(0, 0);
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Loads the session preferences from the activity's shared preferences into the field that
     * renderMediaView and the prepared listener read, and returns the inspiration media path,
     * which may be null. The host activity must be a BaseActivity.
     */
    public String checkMediaConetentToShow() {

        sessionPreference = SessionPreference.getInstance();
        sessionPreference = sessionPreference.readPreference(((BaseActivity) getActivity()).getSharedPreference());

        return sessionPreference.inspirationMediaPath;

    }

    @Override
    public void onDataReceived(Point p, IBI i) {

    }

    /**
     * RUNNING marks the session started when a video view exists and renders, so playVideo seeks
     * to the old length before it is reset to zero. STOPPED clears the flag and the position and
     * stops playback. Other states are ignored.
     */
    @Override
    public void onStateChange(UserPrefDefinitions.SessionState state) {
        SessionPreference sessionPreference;
        sessionPreference = SessionPreference.getInstance();
        boolean makeSounds = sessionPreference.soundEffectsEnabled;

        switch (state) {
            case RUNNING:
                if(videoView!=null){isSessionStarted = true;}
                renderMediaView();
                length =0;
                break;
            case STOPPED:
                isSessionStarted = false;
                length =0;
                pauseVideo();
                break;
            default:
                break;
        }
    }

    /**
     * Saves the current video position so onResume or the next playVideo can seek back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        videoView.pause();
        length = videoView.getCurrentPosition();

    }
}
