/*
 * Checks MainActivity's recordings list and record button under Robolectric. Recording is driven
 * end to end through a shadow AudioRecord that feeds a counting byte pattern, and the WAV header
 * and samples are then read back field by field. Other tests cover the permission request, which
 * files the list shows, the edit dialog's rename, cancel and delete, the preview toggle and the
 * info button's view intent. Each test builds its own activity through start, after creating any
 * named files, so the list is built with those files present.
 */
package com.cynoLio;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    /**
     * The folder the activity lists; it is created only when start gets names, so the permission
     * test can check it stays absent.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Aufnahme");

    @Before
    public void speaker() {
        // Gives every media source a long duration, so the empty files can be previewed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000000, 0));
    }

    private MainActivity start(String... names) throws Exception {
        for (String name : names) {
            folder.mkdir();
            new File(folder, name).createNewFile();
        }
        // The files already exist when setup runs, so the first listing includes them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.titleView);
        // Lays out the rows so getChildAt finds them.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static int image(MainActivity activity) {
        ImageButton record = activity.findViewById(R.id.record);
        // The resource the record button was last given, which tells recording from idle.
        return shadowOf(record.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startsInRecordMode() throws Exception {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.record).getVisibility());
        assertEquals(R.drawable.ic_notrecordingbutton, image(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.timerText).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cancelPlaying).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sleep).getVisibility());
    }

    @Test
    public void recordsTheMicrophoneIntoAWavFile() throws Exception {
        // With both permissions already held, the click records instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // A running counter that wraps from 127 to -128, so byte i of the whole stream equals
            // (byte) i.
            byte next;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = next++;
                }
                try {
                    // Each read takes at least 10 ms, which paces the recording thread.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Every requested byte is reported as read.
                return size;
            }
        });
        MainActivity activity = start();
        activity.findViewById(R.id.record).performClick();
        assertEquals(R.drawable.ic_recordingbuttonisi, image(activity));
        // The start toast is posted to the main looper, so the loop keeps idling it until the
        // toast appears.
        while (!"Recording Started".equals(ShadowToast.getTextOfLatestToast())) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Gives the recording thread time to append several buffers.
        Thread.sleep(200);
        activity.findViewById(R.id.record).performClick();
        assertEquals("Recording Completed", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_notrecordingbutton, image(activity));

        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // The name must be a date, a space, and a time with dashes, followed by .wav.
        assertTrue(files[0].getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.wav"));
        assertEquals(files[0].getName(), ((TextView) row(activity, 0).findViewById(R.id.titleView)).getText());

        byte[] wav = Files.readAllBytes(files[0].toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Everything past the 44-byte header is sample data.
        int dataSize = wav.length - 44;
        assertTrue(dataSize > 0);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // For example, 7056 data bytes give 7092.
        assertEquals(36 + dataSize, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        // The activity records stereo 16-bit at 44100 Hz: 2 channels, 4-byte frames and a byte
        // rate of 176400.
        assertEquals(2, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(44100 * 4, header.getInt(28));
        assertEquals(4, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(dataSize, header.getInt(40));
        byte[] expected = new byte[dataSize];
        // The counter began at 0 and every read was written in order, so a dropped, repeated or
        // reordered buffer breaks this pattern.
        for (int i = 0; i < dataSize; i++) {
            expected[i] = (byte) i;
        }
        byte[] samples = new byte[dataSize];
        System.arraycopy(wav, 44, samples, 0, dataSize);
        assertArrayEquals(expected, samples);
    }

    @Test
    public void withoutPermissionsAsksForBoth() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.record).performClick();
        // Without permissions, no folder is created.
        assertFalse(folder.exists());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 100 and both permissions in this order; the results below are matched
        // against them.
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, RECORD_AUDIO}, request.requestedPermissions);

        int granted = PackageManager.PERMISSION_GRANTED;
        // One denial is enough for "Permission Denied"; only two grants give "Permission Granted".
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{granted, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{granted, granted});
        assertEquals("Permission Granted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listsOnlyWavFilesInAnyCase() throws Exception {
        // .wav counts in any case, while c.mp3 and d.wav.txt are left out, for 2 rows.
        MainActivity activity = start("a.wav", "B.WAV", "c.mp3", "d.wav.txt");
        ListView list = activity.findViewById(R.id.titleView);
        assertEquals(2, list.getAdapter().getCount());
        View row = row(activity, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.options).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.playBTN).getVisibility());
    }

    @Test
    public void editDialogRenamesAndDeletes() throws Exception {
        MainActivity activity = start("Abend.wav");
        row(activity, 0).findViewById(R.id.options).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.newName);
        // The field shows the name without its .wav ending.
        assertEquals("Abend", name.getText().toString());

        // An empty name leaves the dialog open and the file unrenamed.
        name.setText("");
        dialog.findViewById(R.id.saveBTN).performClick();
        assertTrue(dialog.isShowing());
        assertArrayEquals(new String[]{"Abend.wav"}, folder.list());

        name.setText("Morgen");
        // Saving adds .wav back, closes the dialog and refreshes the row.
        dialog.findViewById(R.id.saveBTN).performClick();
        assertFalse(dialog.isShowing());
        assertArrayEquals(new String[]{"Morgen.wav"}, folder.list());
        assertEquals("Morgen.wav", ((TextView) row(activity, 0).findViewById(R.id.titleView)).getText());

        row(activity, 0).findViewById(R.id.options).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog without touching the file.
        dialog.findViewById(R.id.cancelBTN).performClick();
        assertFalse(dialog.isShowing());
        assertArrayEquals(new String[]{"Morgen.wav"}, folder.list());

        row(activity, 0).findViewById(R.id.options).performClick();
        // Delete removes both the file and its row.
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteBTN).performClick();
        assertEquals(0, folder.list().length);
        assertEquals(0, ((ListView) activity.findViewById(R.id.titleView)).getAdapter().getCount());
    }

    @Test
    public void previewPlaysUntilPlayAgainOrClose() throws Exception {
        MainActivity activity = start("Abend.wav");
        // A separate HelpClass instance reports the preview state, so that state is not tied to
        // the instance the dialog uses.
        HelpClass help = new HelpClass();
        row(activity, 0).findViewById(R.id.options).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View play = dialog.findViewById(R.id.playCurrentSong);
        play.performClick();
        assertTrue(help.getPlayNowPlaying());
        // The button toggles: a second tap stops the preview and a third restarts it.
        play.performClick();
        assertFalse(help.getPlayNowPlaying());
        play.performClick();
        assertTrue(help.getPlayNowPlaying());
        dialog.dismiss();
        // The dismiss handling runs once the looper idles, after which the preview has stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(help.getPlayNowPlaying());
    }

    @Test
    public void infoButtonOpensTheVideo() throws Exception {
        MainActivity activity = start("Abend.wav");
        // Builds the list first, as the other tests do, before the info button is clicked.
        row(activity, 0);
        activity.findViewById(R.id.informationBTN).performClick();
        // The info button starts a view intent for a fixed web address.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=EXAMPLEVID0"), intent.getData());
    }
}
