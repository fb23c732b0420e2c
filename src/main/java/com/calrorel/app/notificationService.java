/*
 * Reads incoming notifications aloud and lets the user answer by voice. Each posted notification
 * passes a filter built from per-app enablement, readable content, the running flag, screen state
 * and silent hours. It then speaks a "Do you want to hear?" prompt. When that utterance ends, the
 * recognizer starts and onResults decides whether announceNotification reads every readable active
 * notification. After the reading, a second recognizer listener waits for "clear" and cancels
 * exactly the notifications held in announcedList. The text-to-speech engine, the recognizer, the
 * voice intent, notifiedCount and announcedList are shared across these steps, so their order
 * matters.
 */
package com.calrorel.app;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class notificationService extends NotificationListenerService implements RecognitionListener {

    private String TAG = this.getClass().getSimpleName();
    TextToSpeech tts;
    int notifiedCount;
    SpeechRecognizer speechRecognizer;
    /**
     * Static flag read by isOkayToShowNotification; set from the saved setting in onCreate and
     * cleared by the stop broadcast registered in receiveBroadcast.
     */
    static boolean running;
    /**
     * Set for a fixed window after each prompt so that notifications posted while the dialogue
     * runs are ignored.
     */
    public boolean isPaused;
    /**
     * Static, so other classes can see whether the listener is currently bound: true after
     * onListenerConnected, false after onListenerDisconnected.
     */
    public static boolean isNotificationAccessEnabled;
    /**
     * One recognition request shared by both recognizer listeners: free-form language model, up to
     * 10 alternative transcriptions.
     */
    Intent voice;
    List<StatusBarNotification> sbnList;
    /**
     * Filled by announceNotification with the notifications it read; the dismiss listener cancels
     * exactly these when it hears "clear".
     */
    List<StatusBarNotification> announcedList;

    SettingsData settingsData;

    @Override
    public void onListenerConnected() {
        isNotificationAccessEnabled = true;
    }

    @Override
    public void onListenerDisconnected() {
        isNotificationAccessEnabled = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        settingsData = new SettingsData(this);

        running = new SettingsData(this).isServiceEnabled();

        tts = new TextToSpeech(this, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Speech goes out on the legacy stream chosen in settings, the same stream whose
            // volume volumeChangeListener checks.
            tts.setAudioAttributes(
                    new AudioAttributes.Builder().setLegacyStreamType(settingsData.getAudioStream()).build());
        }


        // Created with this service as listener, so answers to the first prompt reach onResults
        // below; startDismissSpeechRecognizer swaps the listener and startRecognizer puts this one
        // back.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
        speechRecognizer.setRecognitionListener(this);

        voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        voice.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,this.getClass().getPackage().getName());
        voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        voice.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,10);

        sbnList = new ArrayList<StatusBarNotification>();
        receiveBroadcast();
    }

    /**
     * Picks the installed voice whose name equals the saved voice name; if getVoices is null or
     * nothing matches, the current voice stays. The work is posted to a Handler on the calling
     * thread's looper, so it runs after the current callback returns.
     */
    public void changeVoice() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(tts.getVoices()!=null) {
                        for (Voice voice : tts.getVoices()) {
                            if (voice.getName().equals(settingsData.getVoice())) {
                                tts.setVoice(voice);
                                break;
                            }
                        }
                    }
                }
            }
        };

        Handler mainHandler = new Handler();
        mainHandler.post(runnable);
    }

    /**
     * Reapplies the audio stream and voice on every call, then returns false when the screen-state
     * rule or silent hours forbid speaking. Because isOkayToShowNotification calls it for each
     * notification, changed settings take effect without restarting the service.
     */
    public boolean loadSettings() {
        //Aduio Stream change
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.setAudioAttributes(
                    new AudioAttributes.Builder().setLegacyStreamType(settingsData.getAudioStream()).build());
        }

        //Change voice if applicable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            changeVoice();
        }

        //special state
        if(settingsData.getServiceEnableSpecialState()== SettingsData.SP_Enable_ScreenOff){
            if(((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn())
                return false;
        }
        else if(settingsData.getServiceEnableSpecialState()== SettingsData.SP_Enable_ScreenOn){
            if(!((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn())
                return false;
        }

        //Silent hours
        if(settingsData.isSilentHoursEnabled()){
            Calendar calendar = Calendar.getInstance();
            // Clock time as fractional hours, e.g. 14:30 gives 14 + 30/60 = 14.5.
            float time = calendar.get(Calendar.HOUR_OF_DAY)+calendar.get(Calendar.MINUTE)/60f;

            // Expects an "H:MM"-style string with the hour before the colon and the minutes after
            // it.
            String[] start = settingsData.getSilentHoursStart().split(":");
            float startTime = Float.valueOf(start[0].trim())+ Float.valueOf(start[1].trim())/60f;

            String[] end = settingsData.getSilentHoursEnd().split(":");
            float endTime = Float.valueOf(end[0].trim())+Float.valueOf(end[1].trim())/60f;
            // A start later than the end pushes the end past midnight, e.g. 22:00 to 06:00 becomes
            // 22.0 to 30.0, and a time after midnight moves with it, e.g. 02:00 becomes 26.0.
            if(startTime>endTime) {
                endTime +=24;
                if(time<startTime)
                    time +=24;
            }

            // Start is included and end is excluded: for 22:00 to 06:00, the time 06:00 becomes
            // 30.0, and 30.0 < 30.0 is false, so speaking is allowed again.
            if(time>=startTime && time<endTime){
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the speech engine and the recognizer along with the service.
        tts.shutdown();
        speechRecognizer.destroy();
    }

    //Start speech recognizer when TTS ends.
    UtteranceProgressListener questionCompletedListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String s) {

        }

        @Override
        public void onDone(String s) {
            startRecognizer();
        }

        @Override
        public void onError(String s) {
            Log.e(TAG,"tts error: "+s);
        }
    };

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        // Rejected notifications and anything posted inside the pause window produce no speech at
        // all.
        if(!isOkayToShowNotification(statusBarNotification) || isPaused)
            return;
        String toSpeak = "You have a new notification from " + getAppName(statusBarNotification.getPackageName())+".";
        // Kept in a field because announceNotification later compares how many it managed to read
        // against this number.
        notifiedCount = getNotifsCount();

        //If number of notification is more than 1 then mention the other active notifications too.
        if(notifiedCount>1)
            toSpeak = toSpeak + " And other "+Integer.toString(notifiedCount-1)+ " active notifications " +
                listToStringMsg(getAppNames(statusBarNotification.getPackageName()));
        // E.g. a Mail notification with 3 enabled notifications active, where Chat and Maps pass
        // the filter, gives "You have a new notification from Mail. And other 2 active
        // notifications from Chat and, Maps. Do you want to hear?"
        toSpeak = toSpeak + ". Do you want to hear?";

        //Prompt user for question. set utteranceId to notifications
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "notifications");
        tts.setOnUtteranceProgressListener(questionCompletedListener);
        // QUEUE_FLUSH cuts off any speech in progress; the utterance id is needed for the progress
        // listener's onDone to fire.
        tts.speak(toSpeak,TextToSpeech.QUEUE_FLUSH,map);
        // Blocks further prompts for 10 seconds, covering the question and the spoken answer.
        setPaused(10000);
    }

    /**
     * howLong is in milliseconds; the reset runs on a Handler bound to the calling thread's
     * looper.
     */
    public void setPaused(int howLong){
        isPaused = true;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                isPaused = false;
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(runnable,howLong);
    }

    /**
     * True only when the notification object exists, its package is enabled, its content is
     * non-empty (progress notifications give ""), the running flag is set, and loadSettings allows
     * speaking at this moment.
     */
    public boolean isOkayToShowNotification(StatusBarNotification sbn){
        if(sbn.getNotification()==null)
            return false;
        // loadSettings is reached only after the cheaper checks pass, so its screen and
        // silent-hour rules apply last.
        if(new IsEnabledChecker(this).checkIfEnabled(sbn.getPackageName()) && !getNotificationContent(sbn).equals("") && running) {
            return loadSettings();
        }
        else
            return false;
    }

    //from app1, app2 and, app3
    public String listToStringMsg(List<String> lst) {
        // E.g. ["A","B","C"] gives "from A, B and, C", ["A"] gives "from A", and an empty list
        // gives "".
        String finalList = "";
        for (int i = 0; i < lst.size(); i++) {
            if(i==0)
                finalList += "from "+lst.get(i);
            else if(i==lst.size()-1)
                finalList+= " and, "+lst.get(i);
            else
                finalList += ", "+lst.get(i);
        }
        return finalList;
    }

    //Names of apps other than the given package with readable active notifications
    public List<String> getAppNames(String packageName){
        List<String> appNames = new ArrayList<String>();
        StatusBarNotification[] all = getActiveNotifications();
        for(int i = 0; i<all.length; i++){
            // Deduplicates by app label, skips notifications that fail the filter, and leaves out
            // the app that triggered the prompt.
            if(!appNames.contains(getAppName(all[i].getPackageName())) && isOkayToShowNotification(all[i]) && !packageName.equals(all[i].getPackageName()))
                appNames.add(getAppName(all[i].getPackageName()));
        }
        return appNames;
    }

    //Returns number of active notifications of enabled packages
    public int getNotifsCount(){
        // Counts notifications, not apps, and checks only per-app enablement, so it can exceed the
        // number of names getAppNames returns.
        int count = 0;
        StatusBarNotification[] all = getActiveNotifications();
        for(int i = 0; i<all.length; i++){
            if(new IsEnabledChecker(this).checkIfEnabled(all[i].getPackageName()))
            count++;
        }
        return count;
    }

    //Dismiss notification
    public void dismissNotification(StatusBarNotification statusBarNotification) {
        // Before Lollipop a notification is identified by package, tag and id; from Lollipop on,
        // the single key is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            cancelNotification(statusBarNotification.getPackageName(),
                    statusBarNotification.getTag(),
                    statusBarNotification.getId());

        else
            cancelNotification(statusBarNotification.getKey());
    }

    //If a clearable notification is removed while speaking, announce it
    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        // Only clearable notifications removed while speech is playing interrupt it; otherwise
        // removal is silent.
        if(tts.isSpeaking() && statusBarNotification.isClearable()) {
            tts.speak("Cleared", TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    public String getAppName(String packageName){
        PackageManager packageManager = getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch(final PackageManager.NameNotFoundException ignored) {}
        // Falls back to "(unknown)" when the package is not installed.
        return (String)((applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
    }

    //start recognizer if user wants
    public void startRecognizer(){
        // The recognizer is driven from the main looper, and this service is set as listener again
        // because the dismiss step may have replaced it.
        Handler mainHandler = new Handler(this.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                speechRecognizer.setRecognitionListener(notificationService.this);
                speechRecognizer.startListening(voice);
            }
        };
        mainHandler.post(myRunnable);
    }

    //Speech recognizer callbacks
    @Override
    public void onReadyForSpeech(Bundle bundle) {

    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onRmsChanged(float v) {

    }

    @Override
    public void onBufferReceived(byte[] bytes) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(int i) {
        // Only logs the error code, so a failed recognition ends the dialogue without speaking.
        Log.e("SpeechRecognizerError","error code : "+Integer.toString(i));
    }

    @Override
    public void onResults(Bundle bundle) {
        //get array of words user has spoken
        ArrayList<String> results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        // Each alternative must equal "okay" or "yes" as a whole string, so "yes please" does not
        // match; reading is skipped when "no", "don't" and "not" all appear among the
        // alternatives.
        if(results!=null && (results.contains("okay") || results.contains("yes")) && !(results.contains("no") && results.contains("don't") && results.contains("not"))) {
            //If user speaks any of the words in list then notifications will be read
            announceNotification();
        }else{
            // Spoken without an utterance id, so no progress listener reacts and the dialogue ends
            // here.
            tts.speak("Okay!",TextToSpeech.QUEUE_FLUSH, null);
        }

    }

    @Override
    public void onPartialResults(Bundle bundle) {

    }

    @Override
    public void onEvent(int i, Bundle bundle) {

    }

    //announce notifications and prompt user for dismissing notifications
    public void announceNotification(){
        String toSpeak = "";
        // Starts a new list each time, so a later "clear" cancels only what this announcement
        // read.
        announcedList = new ArrayList<StatusBarNotification>();
        StatusBarNotification[] sbns= getActiveNotifications();

        //Number of active notifications
        if(sbns.length==1 && isOkayToShowNotification(sbns[0])){
            StatusBarNotification sbn1 = sbns[0];
            toSpeak = getNotificationContent(sbn1);
            announcedList.add(sbn1);
        }else if(sbns.length>1){
            // The first readable notification gets "Notification from", the last readable one gets
            // " And from", and the ones between get " From"; isNextAllDisabled finds out whether
            // any later one is readable.
            int announcedCount = 0;
            for(int i = 0; i<sbns.length; i++){
                if(isOkayToShowNotification(sbns[i])) {
                    announcedList.add(sbns[i]);
                    announcedCount++;
                    if(toSpeak.equals(""))
                        toSpeak += "Notification from " + getAppName(sbns[i].getPackageName()) + ": " + getNotificationContent(sbns[i]) +".";
                    else{
                        if (i == sbns.length - 1 || isNextAllDisabled(sbns, i+1))
                            toSpeak += " And from " + getAppName(sbns[i].getPackageName()) + ": " + getNotificationContent(sbns[i]) + ".";
                        else
                            toSpeak += " From " + getAppName(sbns[i].getPackageName()) + ": " + getNotificationContent(sbns[i]) + ".";
                    }
                }

            }
            // E.g. 4 counted at post time and 3 read gives "couldn't read the other 1
            // notifications"; the reset to 0 stops the same shortfall being reported twice.
            if(announcedCount<notifiedCount)
                toSpeak += " And I couldn't read the other " +Integer.toString(notifiedCount-announcedCount)+ " notifications.";
            notifiedCount = 0;
        }
        // Appended in every branch, even when nothing was read.
        toSpeak += " Say 'Clear' to dismiss notifications";

        //prompt user for dismissing notifications
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "dismiss");
        // Swapping the listener makes the end of this utterance start the dismiss recognizer
        // instead of the yes/no recognizer.
        tts.setOnUtteranceProgressListener(dismissQusEndListener);
        tts.speak(toSpeak,TextToSpeech.QUEUE_FLUSH,map);
    }

    //Speech recognizer callback will start if TTS ends
    UtteranceProgressListener dismissQusEndListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String s) {

        }

        @Override
        public void onDone(String s) {
            // Starting the recognizer is posted to the main looper, where the speech recognizer is
            // used elsewhere in this service.
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    startDismissSpeechRecognizer();
                }
            };
            Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(myRunnable);
        }

        @Override
        public void onError(String s) {

        }
    };

    //for dismissing notifications
    public void startDismissSpeechRecognizer(){
        // Replaces the shared listener for this one round; only onResults acts, and
        // startRecognizer restores the service itself as listener later.
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle bundle) {

            }

            @Override
            public void onBeginningOfSpeech() {

            }

            @Override
            public void onRmsChanged(float v) {

            }

            @Override
            public void onBufferReceived(byte[] bytes) {

            }

            @Override
            public void onEndOfSpeech() {

            }

            @Override
            public void onError(int i) {

            }

            @Override
            public void onResults(Bundle bundle) {
                ArrayList<String> results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Needs an alternative equal to "clear" exactly; any other answer leaves the
                // notifications in place.
                if(results.contains("clear")){
                    //remove notifications
                    for(int i = 0; i<announcedList.size(); i++){
                        dismissNotification(announcedList.get(i));
                    }
                    // Emptying the list keeps a later "clear" from cancelling these notifications
                    // again.
                    announcedList.clear();
                    tts.speak("Cleared",TextToSpeech.QUEUE_FLUSH,null);
                }
            }

            @Override
            public void onPartialResults(Bundle bundle) {

            }

            @Override
            public void onEvent(int i, Bundle bundle) {

            }
        });
        speechRecognizer.startListening(voice);
    }

    /**
     * True when no notification from index i to the end passes the filter; an index equal to the
     * array length also gives true.
     */
    public boolean isNextAllDisabled(StatusBarNotification[] sbns, int i){
        for(int j = i; j<sbns.length; j++){
            if(isOkayToShowNotification(sbns[j])){
                return false;
            }
        }
        return true;
    }

    //getting content of notifications
    public String getNotificationContent(StatusBarNotification sbn){
        // Builds "title: text", e.g. title "Build" and text "Done" give "Build: Done"; text alone
        // gives ": Done". Falls back to the ticker text when neither is present.
        String notificationText = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)!=null)
                notificationText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            if(sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)!=null)
                notificationText += ": "+sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        }
        if (notificationText.equals("") && sbn.getNotification().tickerText != null)
                notificationText = sbn.getNotification().tickerText.toString();

        //Notifications showing progress are not read
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            Log.d("important",""+sbn.getNotification().extras.getInt(Notification.EXTRA_PROGRESS));
            // A nonzero progress value returns "" whatever the text, and isOkayToShowNotification
            // treats "" as unreadable.
            if(sbn.getNotification().extras.getInt(Notification.EXTRA_PROGRESS)!=0)
                return "";
        }
        return (notificationText);
    }

    public void receiveBroadcast(){
        // Listens for the "com.android.serviceState" action; only a "stop" extra of true has an
        // effect, and running stays false until onCreate reads the setting again.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent==null)
                    return;

                if(intent.getBooleanExtra("stop",false))
                    running = false;
            }
        },new IntentFilter("com.android.serviceState"));
    }
}
