/*
 * Records WAV audio into the folder HelpClass supplies, lists the recordings, and schedules five
 * exact wake-up broadcasts to AlarmReceiver that carry the path of one chosen file. Pressing a
 * row's play button opens a time picker. onTimeSet turns the chosen clock time into a delay,
 * createAlarm sets the alarms and stores their times, and showCountDown runs a CountDownTimer from
 * those stored times. State that must survive a restart lives in the "Prefs" SharedPreferences
 * under the key constants below. cancelEverythingResetMethod cancels the alarms, clears those keys
 * and returns the screen to recording mode.
 */
package com.cynoLio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Implements OnTimeSetListener because TimePickerFragment casts its host activity to that listener
 * to deliver the picked time.
 */
public class MainActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener {
    Intent intent;
    /**
     * End of the countdown: stored P_5 plus 11 minutes, or 0 when no P_5 is stored.
     */
    long nextAlarmAt;
    /**
     * Wall-clock time at which createAlarm ran, read back from SysTime.
     */
    long currentMilis;
    /**
     * Stored time of the alarm that the displayed countdown currently counts toward.
     */
    long minusTime;
    /**
     * Keys into preferences; keeping them fixed keeps values written before a restart readable
     * afterwards.
     */
    final String NEXT_ALARM_AT = "nextAlarmAt";
    final String CURRENT_POSITION = "currentPosition";
    final String MINUS_TIME = "minusTime";
    final String PENDING_INTENT = "pendingIntent";
    final String TIMER_PLAYING = "timerPlaying";
    private final String playing = "PLAYING";

    private AdView mAdView;

    EditText renameTEXT;
    HelpClass GS;
    public File selectedFile;
    private File outputFile;
    SharedPreferences preferences;
    TextView timerText;
    CountDownTimer timer;
    AlarmManager alarmManager;

    PendingIntent pendingIntent1;
    PendingIntent pendingIntent2;
    PendingIntent pendingIntent3;
    PendingIntent pendingIntent4;
    PendingIntent pendingIntent5;

    Button saveBTN;
    Button deleteBTN;
    Button cancelDialogShow;
    Button playNowDialogShow;
    ImageButton record;
    private Chronometer chronometer;
    ListView listView;
    Button cancelEverythingResetApp;
    Button sleepFNK;
    RecordAudioWAV rawav;


    /**
     * List row whose play button was pressed; -1 means none. onTimeSet persists it under
     * CURRENT_POSITION, and that stored value blocks further picks until a reset writes -1.
     */
    int currentPosition = -1;
    public static final int MY_PERMISSIONS_REQUEST_RECORD = 100;
    private String[] files;
    private static CustomFileAdapter cda;
    /**
     * Keys holding the five absolute alarm times in epoch milliseconds; SysTime holds the time
     * they were computed from.
     */
    final String P_1 = "P1";
    final String P_2 = "P2";
    final String P_3 = "P3";
    final String P_4 = "P4";
    final String P_5 = "P5";
    final String SysTime = "SysTime";


    /**
     * Sets up ads, views and listeners, then calls showCountDown last so the screen ends in
     * countdown mode when an alarm is pending and in recording mode otherwise.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        preferences = this.getApplicationContext().getSharedPreferences("Prefs", MODE_PRIVATE);

        // Provisional visibility only; showCountDown at the end of onCreate overwrites it either
        // way.
        findViewById(R.id.timerText).setVisibility(View.VISIBLE);
        findViewById(R.id.record).setVisibility(View.INVISIBLE);
        findViewById(R.id.chronometer).setVisibility(View.VISIBLE);
        findViewById(R.id.cancelPlaying).setVisibility(View.INVISIBLE);
        findViewById(R.id.sleep).setVisibility(View.INVISIBLE);

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        GS = new HelpClass();
        record = findViewById(R.id.record);
        record.setImageResource(R.drawable.ic_notrecordingbutton);
        listView = findViewById(R.id.titleView);
        cancelEverythingResetApp = findViewById(R.id.cancelPlaying);
        sleepFNK = findViewById(R.id.sleep);
        timerText = findViewById(R.id.timerText);

        updateList();
        chronometer = findViewById(R.id.chronometer);
        // Resets the chronometer to zero before any recording starts.
        chronometer.setBase(SystemClock.elapsedRealtime());

        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer ch) {
            }
        });


        cancelEverythingResetApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cancelEverythingResetMethod();

            }
        });

        sleepFNK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Log.d("GG","DAS IST TEST");
            sleepFunction();

            }
        });

        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("STARTRECORDING,", "VOR IS RECORDINGa");

                // The record button toggles: it starts a recording when none runs and stops the
                // current one otherwise.
                if (!GS.isRecording()) {
                    Log.d("STARTRECORDING,", "VOR IS RECORDINGa");
                    // Recording needs both storage and microphone permission; otherwise permission
                    // is requested and nothing is recorded on this tap.
                    if (checkPermission()) {

                        record.setImageResource(R.drawable.ic_recordingbuttonisi);

                        if (!GS.OutPutFolder().mkdir()) GS.OutPutFolder().mkdir();

                        // RecordingTask builds the recorder on the UI thread and then starts it
                        // off that thread.
                        new RecordingTask().execute();


                    } else {
                        requestPermission();
                    }
                } else if (GS.isRecording()) {
                    resetRecordMethod();
                }
            }
        });
        // Restores the countdown if alarms set in an earlier session are still pending.
        showCountDown();

    }



    /**
     * Returns to recording mode. Writing -1 to CURRENT_POSITION re-enables the rows' play buttons,
     * pendingIntentControll cancels the five alarms and removes their stored times, and the
     * running timer is stopped.
     */
    public void cancelEverythingResetMethod() {
        findViewById(R.id.timerText).setVisibility(View.INVISIBLE);
        findViewById(R.id.record).setVisibility(View.VISIBLE);
        findViewById(R.id.chronometer).setVisibility(View.VISIBLE);
        findViewById(R.id.cancelPlaying).setVisibility(View.INVISIBLE);
        findViewById(R.id.sleep).setVisibility(View.INVISIBLE);
        preferences.edit().putInt(CURRENT_POSITION,-1).apply();
        updateList();
        pendingIntentControll();
        preferences.edit().remove(NEXT_ALARM_AT).apply();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Runs on the AsyncTask background thread; rawav must already be built and given its output
     * file in onPreExecute.
     */
    private void recordMethod(){
        rawav.prepare();
        rawav.start();
    }

    /**
     * For stored indexes 0 to 4 it only calls GS.setCBRFalse. At 5, the last alarm, it also resets
     * the index to 0 and performs the full reset. Any other value just resets the index to 0.
     */
    private void sleepFunction(){
        switch (preferences.getInt(PENDING_INTENT, 0)) {
            case 0:
                GS.setCBRFalse();
                break;
            case 1:
                GS.setCBRFalse();
                break;
            case 2:
                GS.setCBRFalse();
                break;
            case 3:
                GS.setCBRFalse();
                break;
            case 4:
                GS.setCBRFalse();
                break;
            case 5:
                GS.setCBRFalse();
                preferences.edit().putInt(PENDING_INTENT,0).apply();
                cancelEverythingResetMethod();
                break;
            default:
                preferences.edit().putInt(PENDING_INTENT,0).apply();
                break;
        }
    }

    /**
     * Stops the chronometer and clears the recording flag, stops the recorder, and refreshes the
     * list so the new file shows up.
     */
    private void resetRecordMethod(){
        Toast.makeText(this, "Recording Completed", Toast.LENGTH_LONG).show();
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.stop();
        GS.setRecordingFalse();
        rawav.stop();
        record.setImageResource(R.drawable.ic_notrecordingbutton);
        updateList();
    }


    /**
     * Rebuilds the countdown from stored values alone, so it works after a restart. Example:
     * createAlarm at time T with delay d stores P_5 = T + d + 23,400,000. The timer then runs
     * until P_5 + 660,000, eleven minutes past the last alarm, and resets everything when it
     * finishes.
     */
    public void showCountDown() {

        nextAlarmAt = preferences.getLong(P_5, 0);
        if(nextAlarmAt != 0){
            nextAlarmAt = nextAlarmAt + 660000/*11minutes in miliseconds*/;
        }

        currentMilis = preferences.getLong(SysTime, 0);



        if (timer != null) {
            timer.cancel();
        }

        // Without a stored P_5, nextAlarmAt is 0, so the difference is negative and the reset
        // branch runs, just as it does when the end time has already passed.
        if ((nextAlarmAt - System.currentTimeMillis()) > 0) {

            timer = new CountDownTimer((nextAlarmAt - System.currentTimeMillis()), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                    // The stored index n selects the time under P_(n+1), so the display counts
                    // toward the next alarm. A missing key falls back to 1000.
                    int whichToDo = preferences.getInt(PENDING_INTENT, 0);
                    switch (whichToDo){
                        case 0:
                            minusTime = preferences.getLong(P_1, 1000);
                            break;
                        case 1:
                            minusTime = preferences.getLong(P_2, 1000);
                            break;
                        case 2:
                            minusTime = preferences.getLong(P_3, 1000);
                            break;
                        case 3:
                            minusTime = preferences.getLong(P_4, 1000);
                            break;
                        case 4:
                            minusTime = preferences.getLong(P_5, 1000);
                            break;

                        default: minusTime = 1000;

                    }


                    if (whichToDo == 5) {
                        timerText.setText("Is Playing Last Time!");
                    } else {
                        // This reduces to roughly minusTime minus now, because nextAlarmAt -
                        // millisUntilFinished is the current time. Example: with currentMilis as
                        // 0, minusTime 1,800,000 and now 600,000, it gives 1,200,000, shown as
                        // 00:20:00.
                        long differenceMillies = (((minusTime - currentMilis) - ((nextAlarmAt - currentMilis) - millisUntilFinished)));

                        int seconds = (int) (differenceMillies / 1000) % 60;
                        int minutes = (int) ((differenceMillies / (1000 * 60)) % 60);
                        // The % 24 wraps totals of a day or more, which the delay plus the alarm
                        // offsets can reach.
                        int hours = (int) ((differenceMillies / (1000 * 60 * 60)) % 24);


                        String t = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                        timerText.setText(t);
                    }
                    System.out.println(String.valueOf(millisUntilFinished));
                }


                @Override
                public void onFinish() {
                    // Runs eleven minutes after the last alarm and returns the screen to recording
                    // mode.
                    cancelEverythingResetMethod();
                }
            };
            // Countdown mode: the timer text, cancel and sleep buttons show, and the record button
            // and chronometer are hidden.
            findViewById(R.id.timerText).setVisibility(View.VISIBLE);
            findViewById(R.id.record).setVisibility(View.INVISIBLE);
            findViewById(R.id.chronometer).setVisibility(View.INVISIBLE);
            findViewById(R.id.cancelPlaying).setVisibility(View.VISIBLE);
            findViewById(R.id.sleep).setVisibility(View.VISIBLE);
            timer.start();

        } else {
            cancelEverythingResetMethod();
        }
    }

    /**
     * Schedules five alarms relative to now plus the delay: at 30 min, 1 h 45, 4 h 15, 5 h 30 and
     * 6 h 30 after it. Each alarm carries the selected file's path. The times are stored so that
     * showCountDown and pendingIntentControll can work after a restart.
     */
    private void createAlarm(long millies){
        intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        long currentMilis = System.currentTimeMillis();
        long alarmMilies1 = System.currentTimeMillis() + millies + 1800000/*30 Min in Milis*/;
        long alarmMilies2 = System.currentTimeMillis() + millies + 6300000;
        long alarmMilies3 = System.currentTimeMillis() + millies + 15300000;
        long alarmMilies4 = System.currentTimeMillis() + millies + 19800000;
        long alarmMilies5 = System.currentTimeMillis() + millies + 23400000;

        // selectedFile is set by the row's play button before the time picker result arrives here.
        intent.putExtra("filename", selectedFile.getAbsolutePath());


        // Request codes 1 to 5 keep the five PendingIntents distinct for the same Intent;
        // FLAG_UPDATE_CURRENT replaces the filename extra of any existing one.
        pendingIntent1 = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent2 = PendingIntent.getBroadcast(getApplicationContext(), 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent3 = PendingIntent.getBroadcast(getApplicationContext(), 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent4 = PendingIntent.getBroadcast(getApplicationContext(), 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent5 = PendingIntent.getBroadcast(getApplicationContext(), 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmMilies1, pendingIntent1);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmMilies2, pendingIntent2);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmMilies3, pendingIntent3);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmMilies4, pendingIntent4);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmMilies5, pendingIntent5);

        // Index 0 makes the countdown start toward P_1.
        preferences.edit().putInt(PENDING_INTENT, 0).apply();
        preferences.edit().putLong(P_1, alarmMilies1).apply();
        preferences.edit().putLong(P_2, alarmMilies2).apply();
        preferences.edit().putLong(P_3, alarmMilies3).apply();
        preferences.edit().putLong(P_4, alarmMilies4).apply();
        preferences.edit().putLong(P_5, alarmMilies5).apply();
        preferences.edit().putLong(SysTime, currentMilis).apply();



        showCountDown();

    }


    /**
     * Cancels the five alarms. After the activity is created again the fields are empty, so the
     * PendingIntents still set are looked up by their request codes; FLAG_NO_CREATE gives null
     * where none exists. It then removes all stored keys, so showCountDown finds no P_5 afterwards.
     */
    public void pendingIntentControll() {
        GS.setCBRFalse();

        // A null first field means the intents were not created in this activity instance, so they
        // are looked up instead.
        if (pendingIntent1 == null) {
            Intent alarmIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
            pendingIntent1 = PendingIntent.getBroadcast(getApplicationContext(), 1, alarmIntent, PendingIntent.FLAG_NO_CREATE);
            pendingIntent2 = PendingIntent.getBroadcast(getApplicationContext(), 2, alarmIntent, PendingIntent.FLAG_NO_CREATE);
            pendingIntent3 = PendingIntent.getBroadcast(getApplicationContext(), 3, alarmIntent, PendingIntent.FLAG_NO_CREATE);
            pendingIntent4 = PendingIntent.getBroadcast(getApplicationContext(), 4, alarmIntent, PendingIntent.FLAG_NO_CREATE);
            pendingIntent5 = PendingIntent.getBroadcast(getApplicationContext(), 5, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        }
        if (pendingIntent1 != null) {
            alarmManager.cancel(pendingIntent1);
        }
        if (pendingIntent2 != null) {
            alarmManager.cancel(pendingIntent2);
        }
        if (pendingIntent3 != null) {
            alarmManager.cancel(pendingIntent3);
        }
        if (pendingIntent4 != null) {
            alarmManager.cancel(pendingIntent4);
        }
        if (pendingIntent5 != null) {
            alarmManager.cancel(pendingIntent5);
        }
        preferences.edit().remove(PENDING_INTENT).apply();
        preferences.edit().remove(SysTime).apply();
        preferences.edit().remove(NEXT_ALARM_AT).apply();
        preferences.edit().remove(P_1).apply();
        preferences.edit().remove(P_2).apply();
        preferences.edit().remove(P_3).apply();
        preferences.edit().remove(P_4).apply();
        preferences.edit().remove(P_5).apply();
        preferences.edit().remove(MINUS_TIME).apply();

    }

    /**
     * Lists files ending in .wav, ignoring case, and installs a new adapter. When listFiles
     * returns null because the folder is missing or unreadable, the list is left unchanged.
     */
    public void updateList() {
        FilenameFilter fileNameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.toLowerCase().endsWith(".wav")) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        File[] files = GS.OutPutFolder().listFiles(fileNameFilter);
        if (files != null) { //Den Array von dateinamen an Class übergeben
            if (files.length >= 0) {
                cda = new CustomFileAdapter(this, files);
                listView.setAdapter(cda);
            }
        }
    }

    /**
     * Rebuilds the countdown only if onStop recorded that a timer existed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (preferences.getBoolean(TIMER_PLAYING, false)) {
            showCountDown();
        }
    }

    /**
     * The timer is cancelled while the activity is stopped, and TIMER_PLAYING records whether
     * onStart should rebuild it from the stored times.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (timer != null) {
            timer.cancel();
            preferences.edit().putBoolean(TIMER_PLAYING, true).apply();
        } else {
            preferences.edit().putBoolean(TIMER_PLAYING, false).apply();
        }
    }



    /**
     * True only when both WRITE_EXTERNAL_STORAGE and RECORD_AUDIO are granted.
     */
    public boolean checkPermission() {
        int first = ContextCompat.checkSelfPermission(getApplicationContext(),
                WRITE_EXTERNAL_STORAGE);

        int secound = ContextCompat.checkSelfPermission(getApplicationContext(),
                RECORD_AUDIO);

        return first == PackageManager.PERMISSION_GRANTED && secound == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Results arrive in onRequestPermissionsResult under code 100, in this order: storage, then
     * microphone.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE, RECORD_AUDIO},
                MY_PERMISSIONS_REQUEST_RECORD);
    }

    /**
     * Only shows a toast; after a grant the user taps record again to start.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD:
                if (grantResults.length > 0) {

                    // grantResults follows the order of the requested array: index 0 is storage,
                    // index 1 is the microphone.
                    boolean StoragePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean RecordPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                    if (StoragePermission && RecordPermission) {
                        Toast.makeText(this, "Permission Granted", Toast.LENGTH_LONG).show();


                    } else {
                        Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();

                    }
                }

                break;
        }
    }


    /**
     * Turns a clock time into a delay from the start of the current minute, since seconds are
     * ignored. Example: now 22:30 (81,000,000) and pick 07:00 (25,200,000). Now is later, so the
     * difference is 55,800,000 and the delay is 86,400,000 - 55,800,000 = 30,600,000, which is 8 h
     * 30. Equal times give a delay of 0.
     */
    public void startListening(int hour, int minutes) {

        final Calendar calendar = Calendar.getInstance();
        long currentMilies = ((calendar.get(Calendar.HOUR_OF_DAY) * 60) +
                (calendar.get(Calendar.MINUTE))) * 60 * 1000;

        long alarmTimeMilies = ((hour * 60) + minutes) * 60 * 1000;

        long differenceCurr_Alarm;

        if (currentMilies > alarmTimeMilies) {
            differenceCurr_Alarm = currentMilies - alarmTimeMilies;
            createAlarm(86400000 - differenceCurr_Alarm);
        } else {
            differenceCurr_Alarm = alarmTimeMilies - currentMilies;
            createAlarm(differenceCurr_Alarm);
        }
    }

    /**
     * Opens a fixed web address in whatever app handles ACTION_VIEW.
     */
    public void openInfo() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=EXAMPLEVID0"));
        startActivity(i);
    }

    /**
     * Shows a dialog for one recording with rename, delete, cancel and a play-preview toggle.
     * Every way of closing the dialog stops the preview.
     */
    public void renameDelete(File file) {
        View dialogView = getLayoutInflater().inflate(R.layout.renamedelete, null);
        saveBTN = dialogView.findViewById(R.id.saveBTN);
        cancelDialogShow = dialogView.findViewById(R.id.cancelBTN);
        deleteBTN = dialogView.findViewById(R.id.deleteBTN);
        renameTEXT = dialogView.findViewById(R.id.newName);
        playNowDialogShow = dialogView.findViewById(R.id.playCurrentSong);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(dialogView);
        builder.setTitle("Edit Your Audio");
        builder.setMessage("Rename or Delete the Audiofile");

        final AlertDialog editDialog = builder.create();

        // Drops the last four characters, the ".wav" that the list filter guarantees, so the user
        // edits only the base name.
        renameTEXT.setText(file.getName().substring(0, file.getName().length() - 4)); // Nur WAV Dateien

        editDialog.show();

        saveBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name is ignored and the dialog stays open.
                if (renameTEXT.getText().length() > 0) {

                    // The new file goes into the "Aufnahme" folder under external storage, with
                    // ".wav" appended to the typed name.
                    File CFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

                    File OutDirNew = new File(CFile, "Aufnahme");

                    File rename = new File(OutDirNew, renameTEXT.getText() + ".wav");

                    file.renameTo(rename);
                    editDialog.dismiss();
                    updateList();

                }
            }
        });
        deleteBTN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                file.delete();
                editDialog.dismiss();
                updateList();


            }
        });
        cancelDialogShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDialog.dismiss();// Cancel Function
                // Just dismiss
            }
        });

        // PLAY OR NOT BUTTON
        playNowDialogShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Toggles the preview: plays the file when nothing is playing and resets playback
            // otherwise.
            if (!GS.getPlayNowPlaying()){
                GS.PlayNow(file);
            } else {GS.PlayNowReset();
            }
            }
        });
        // Runs on every dismissal, including save and delete, so a preview never outlives the
        // dialog.
        editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                GS.PlayNowReset();
            }
        });


    }

    /**
     * The chosen time comes back through onTimeSet on this activity.
     */
    public void setCustomTimePicker() {
        DialogFragment timePicker = new TimePickerFragment();
        timePicker.show(getSupportFragmentManager(), "time picker");

    }

    /**
     * Persists the picked row first, which blocks the play buttons until a reset. It then
     * schedules the alarms and refreshes the list.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        preferences.edit().putInt(CURRENT_POSITION, currentPosition).apply();
        startListening(hourOfDay, minute);
        updateList();
    }

    /**
     * onPreExecute runs on the UI thread and builds the recorder. doInBackground prepares and
     * starts it. The recording flag is set only after that returns.
     */
    class RecordingTask extends AsyncTask<Void, Long, Void> {
        @Override
        protected void onPreExecute() {
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
            outputFile = new File(GS.OutPutFolder(), GS.getFileName() + ".wav");
            // 44,100 Hz stereo 16-bit PCM from the microphone.
            rawav = new RecordAudioWAV(true, MediaRecorder.AudioSource.MIC, 44100,
                    AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            rawav.setOutputFile(outputFile.getAbsolutePath());
        }

        @Override
        protected Void doInBackground(Void... params) {

            recordMethod();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            GS.setRecordungTrue();
            Toast.makeText(MainActivity.this, "Recording Started", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds one row per recording: name, options dialog, info button and play button.
     */
    public class CustomFileAdapter extends ArrayAdapter {

        File[] files;
        Context mContext;


        public CustomFileAdapter(Context context, File[] files) {
            super(context, R.layout.listdata, files);

            this.files = files;
            this.mContext = context;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when there is one and inflates only otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.listdata, parent, false);
            }
            TextView titleText = convertView.findViewById(R.id.titleView);
            ImageButton options = convertView.findViewById(R.id.options);
            // Looked up in the activity layout rather than the row, so each getView call sets the
            // listener on that one button.
            final ImageButton information = findViewById(R.id.informationBTN);
            ImageButton play = convertView.findViewById(R.id.playBTN);

            titleText.setText(files[position].getName());


            options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    renameDelete(files[position]);
                }
            });

            information.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openInfo();
                }
            });

            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The picker opens only while no alarm is set. The position and file are
                    // captured here for onTimeSet and createAlarm, which run after the dialog
                    // returns.
                    if (preferences.getInt(CURRENT_POSITION, -1) < 0) {

                        setCustomTimePicker();
                        currentPosition = position;
                        selectedFile = files[position];

                    }
                }
            });

            return convertView;
        }


    }

}
