/*
 * Builds a settings screen that reads each stored preference from SettingsData, shows it in the
 * inflated layout, and writes back whatever the user picks. onActivityCreated creates the
 * SettingsData and then calls setListeners, which looks up the rows and wires the voice,
 * silent-hours, audio-stream, service-mode and privacy controls in turn. Each control restores its
 * saved state before its listener is attached, so restoring the screen never writes a value back
 * or opens a dialog. Choices come from dialogs: a time picker shown twice in a row for silent
 * hours, a fixed list for the audio stream, and a list of engine voices gathered from a
 * short-lived TextToSpeech instance.
 */
package com.calrorel.app;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class SettingsFragment extends Fragment {

    final int TTS_CHECK_DATA = 977;

    FrameLayout voiceChanger;
    TextView voiceChangerCurrent;

    FrameLayout silentHours;
    Switch silentHoursSwitch;
    TextView silentHoursStart;
    TextView silentHoursEnd;

    FrameLayout audioStream;
    TextView audioStreamCurrent;

    /**
     * Starting hour and minute for both time pickers, read once from the clock in setSilentHours,
     * so the pickers open at the time the screen was built rather than when the switch is tapped.
     */
    int mHour;
    int mMinute;

    RadioButton allTime;
    RadioButton screenOff;
    RadioButton screenOn;

    SettingsData settingsData;

    /**
     * Created anew by each changeVoice call and shut down inside its own init callback once the
     * voice names have been read.
     */
    TextToSpeech tts;
    /**
     * Engine voice names, kept index for index with the labels in arrayAdapter so that a list
     * position picks the matching name.
     */
    List<String> ttsVoices;

    ArrayAdapter<String> arrayAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
        // Must exist before setListeners runs, because every setup method reads its saved state
        // from settingsData.
        settingsData = new SettingsData(getActivity());
        setListeners();
    }

    public void setListeners(){

        voiceChanger = getView().findViewById(R.id.voice_change);

        // Below Lollipop the row is hidden and no click listener is set, so changeVoice and its
        // Voice calls are reached only on Lollipop and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            voiceChanger.setVisibility(View.GONE); // This feature requires SDK 21
        } else {
            voiceChangerCurrent = getView().findViewById(R.id.voice_change_current);
            // An unset voice shows the default label; otherwise the display text saved by
            // showVoicesDialog is shown as stored.
            if(settingsData.getDisplayVoice().equals(SettingsData.SP_Undefined)){
                voiceChangerCurrent.setText(getString(R.string.settings_current_default));
            } else {
                voiceChangerCurrent.setText(settingsData.getDisplayVoice());
            }
            voiceChanger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeVoice();
                }
            });
        }
        setSilentHours();

        setAudioStream();

        setServiceEnabled();

        TextView privacy = getView().findViewById(R.id.privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/policy"));
                startActivity(browserIntent);
            }
        });
    }

    public void setServiceEnabled() {

        allTime = getView().findViewById(R.id.radio_all_time);
        screenOff = getView().findViewById(R.id.radio_screen_off);
        screenOn = getView().findViewById(R.id.radio_screen_on);

        // Checks the button that matches the saved mode; a value matching none of the three leaves
        // all of them unchecked. The listeners are attached only after this, so restoring the
        // state stores nothing.
        if (settingsData.getServiceEnableSpecialState() == SettingsData.SP_Enable_AllTime) {
            allTime.setChecked(true);
        } else if (settingsData.getServiceEnableSpecialState() == SettingsData.SP_Enable_ScreenOn) {
            screenOn.setChecked(true);
        } else if (settingsData.getServiceEnableSpecialState() == SettingsData.SP_Enable_ScreenOff) {
            screenOff.setChecked(true);
        }
        allTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only a button that becomes checked stores its mode; the call with b false, as
                // when a button is cleared, is ignored, so one change stores one value.
                if (b) {
                    settingsData.setServiceEnableSpecialState(SettingsData.SP_Enable_AllTime);
                }
            }
        });
        screenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    settingsData.setServiceEnableSpecialState(SettingsData.SP_Enable_ScreenOn);
                }
            }
        });

        screenOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    settingsData.setServiceEnableSpecialState(SettingsData.SP_Enable_ScreenOff);
                }
            }
        });
    }

    public void setAudioStream(){

        audioStream = getView().findViewById(R.id.audio_stream);
        audioStreamCurrent = getView().findViewById(R.id.current_audio_stream);

        final int prefAudioStream = settingsData.getAudioStream();

        // A saved stream other than these three leaves the label as the layout set it. The label
        // is filled even below Lollipop, where the whole row is then hidden.
        if(prefAudioStream == AudioManager.STREAM_RING){
            audioStreamCurrent.setText(getString(R.string.ringer_volume));
        } else if(prefAudioStream == AudioManager.STREAM_MUSIC){
            audioStreamCurrent.setText(getString(R.string.media_volume));
        } else if(prefAudioStream == AudioManager.STREAM_ALARM){
            audioStreamCurrent.setText(getString(R.string.alarm_volume));
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            audioStream.setVisibility(View.GONE); // This feature requires SDK 21
        } else {
            audioStream.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAudioStreamOptions();
                }
            });
        }
    }

    public void showAudioStreamOptions(){
        final ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.select_dialog_singlechoice);
        // The order of items must match the which checks below: position 0 maps to ring, 1 to
        // music and 2 to alarm.
        adapter.add("Ringer Volume");
        adapter.add("Media Volume");
        adapter.add("Alarm Volume");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select preferred TTS Volume");
        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                String strName = (String) adapter.getItem(which);
                if(which==0) {
                    settingsData.setAudioStream(AudioManager.STREAM_RING);
                } else if(which==1){
                    settingsData.setAudioStream(AudioManager.STREAM_MUSIC);
                } else if(which==2){
                    settingsData.setAudioStream(AudioManager.STREAM_ALARM);
                }
                // The label now shows the list text rather than the string resource that
                // setAudioStream uses when the screen opens.
                audioStreamCurrent.setText(strName);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public void setSilentHours(){

        silentHours = getView().findViewById(R.id.silent_hours);
        silentHoursStart = getView().findViewById(R.id.silent_time_start);
        silentHoursEnd = getView().findViewById(R.id.silent_time_end);
        silentHoursSwitch = getView().findViewById(R.id.switch_silent_hours);
        // Current Time
        final Calendar c = Calendar.getInstance();
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);

        // Restored before the listener is attached, so an enabled saved state does not open the
        // time dialogs again.
        silentHoursSwitch.setChecked(settingsData.isSilentHoursEnabled());

        if(silentHoursSwitch.isChecked()){
            silentHoursStart.setText(settingsData.getSilentHoursStart());
            silentHoursEnd.setText(settingsData.getSilentHoursEnd());
        } else {
            silentHoursStart.setText("");
            silentHoursEnd.setText("");
        }

        silentHoursSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b==true){
                    // Turning the switch on only starts the dialogs; nothing is stored until an
                    // end time is picked.
                    showTimeDialog("Select Start Time",true);
                } else {
                    settingsData.disableSilentHours();
                    silentHoursStart.setText("");
                    silentHoursEnd.setText("");
                }
            }
        });
    }

    // parent == true picks the start time and then asks for the end time
    public void showTimeDialog(String title, final boolean parent){

        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                    // Start and end are picked in order: the start text waits in its TextView and
                    // is read back when the end is chosen. Minutes are not padded, so hour 9 and
                    // minute 5 show as 9:5.
                    if(parent){
                        silentHoursStart.setText(hour+":"+minute);
                        showTimeDialog("Now End Time",false);
                    }else{
                        // The leading dash is only for display; the stored end value is just
                        // hour:minute, for example 22:30.
                        silentHoursEnd.setText(" - "+hour+":"+minute);
                        settingsData.setSilentHours(silentHoursStart.getText().toString(),hour+":"+minute);
                    }
                }
        }, mHour, mMinute, true);
        // Cancelling either dialog unchecks the switch, whose listener then disables silent hours
        // and clears both labels, so a start time picked without an end is not kept.
        timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                silentHoursSwitch.setChecked(false);
            }
        });
        timePickerDialog.setTitle(title);
        timePickerDialog.show();
    }

    public void changeVoice(){

        // Rebuilt on each call so that reopening the list does not add every voice a second time.
        arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_item);
        ttsVoices = new ArrayList<>();

        // The engine starts asynchronously; the list is built and the dialog shown only once
        // onInit is called.
        tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onInit(int status) {
                // An engine that failed to start has no voices, so no dialog is shown.
                if(status != TextToSpeech.SUCCESS) {
                    tts.shutdown();
                    return;
                }
                for(Voice voice : tts.getVoices()){
                    // A voice whose locale is English in the US shows, for example, as English
                    // (US). Several voices can share one label, yet their positions still differ,
                    // so the stored name stays exact.
                    String displayTxt = voice.getLocale().getDisplayLanguage() + " (" +voice.getLocale().getCountry()+")";
                    Set<String> voiceFeatures = voice.getFeatures();
                    // Voices flagged as not installed get a note in their label; they still appear
                    // in the list and can be chosen.
                    if(voiceFeatures.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)){
                        displayTxt = displayTxt + " (Requires Internet)";
                    }
                    // Label and name are added together so that their indices stay aligned.
                    arrayAdapter.add(displayTxt);
                    ttsVoices.add(voice.getName());
                }
                // The engine is only needed for its voice list, so each open releases its own.
                tts.shutdown();
                // Shown only after shutdown, which works because the dialog needs just the
                // collected labels and names, not the engine.
                showVoicesDialog();
            }
        });


    }

    public void showVoicesDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Available Voices In This Device");
        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // which indexes both lists: the engine name is stored for use and the label for
                // display, and that label is what setListeners shows the next time the screen
                // opens.
                String strName = arrayAdapter.getItem(which);
                settingsData.setVoice(ttsVoices.get(which),strName);
                voiceChangerCurrent.setText(strName);
                dialog.dismiss();
            }
        });
        builder.show();
    }


}
