/*
 * Reads every phone number from the device's contacts, asks the backend which numbers belong to
 * known users, links those users to the contacts and builds a name-sorted list with one header per
 * initial. loadContacts scans the cursor on a worker thread and packs distinct sanitized numbers
 * into ContactBatch objects of up to 100 each. It then posts their uploads to the main thread.
 * Each batch uploads, parses the reply and matches it against the shared contacts list on another
 * thread. It then reports on the main thread through onBatchFinished, which builds listItems only
 * once every batch is done. The listener receives each outcome on the main looper.
 */
package app.contacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callback.ResponseCallback;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.model.Keyword;
import app.model.Offer;
import app.model.Section;

public class ContactManager {
    @SuppressLint("StaticFieldLeak")
    private static ContactManager instance;
    /**
     * A batch is cut as soon as this many numbers have collected.
     */
    private final int batchSize = 100;
    private Context context;
    /**
     * Flat list filled by the scan, one Section per contact. It is set to null once the sectioned
     * list is built.
     */
    private List<Section> contacts;
    /**
     * List handed to callers, with header Sections interleaved with contact Sections. A non-empty
     * list lets loadContacts(false) skip the scan.
     */
    private List<Section> listItems;
    /**
     * True from the start of a scan until the list is built or the load ends empty, failed or in
     * error. While it is true, loadContacts only repeats onLoading.
     */
    private boolean loading = false;
    private List<ContactBatch> batches;
    /**
     * Numbers gathered for the batch being filled. It is replaced by a fresh array every time a
     * batch is cut.
     */
    private JSONArray pendingNumbers;
    private long lastSyncTime = 0;
    private Handler mainHandler;
    private ContactListener listener;
    private ContactManager(Context context){
        this.context = context;
        // Main-looper handler, so listener calls and batch completion run on the UI thread even
        // when they are triggered from worker threads.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    // Strips a leading "00" and the "960" country code from ten digit numbers
    private String normalizeNumber(String number){
        if(number.startsWith("00")){
            number = number.substring(2);
        }
        // The length test runs after the 00 strip, so 009601234567 becomes 9601234567 and then
        // 1234567, while an eleven-digit number starting with 960 is kept whole.
        if(number.length() == 10 && number.startsWith("960")){
            number = number.substring(3);
        }
        return number;
    }

    private void resetAndNotify(){
        // contacts is dropped because its entries now live in listItems, and loading is cleared so
        // the next loadContacts can run.
        contacts = null;
        loading = false;
        try{
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(listener != null){
                        listener.onEmpty();
                    }
                }
            });
        }catch (Exception ex){
            //ignore
        }
    }

    public static ContactManager getInstance(Context context){
        if(instance == null){
            // The application context is kept rather than the caller's, and later calls ignore
            // their context argument.
            instance = new ContactManager(context.getApplicationContext());
        }

        return instance;
    }

    // Called whenever a batch completes; acts once every batch is done
    private void onBatchFinished(){
        // Both flags start true, and any batch still running or any batch that succeeded clears
        // one of them. With three finished batches of which one succeeded, allDone is true and
        // allFailed is false, so the list is built.
        boolean allDone = true;
        boolean allFailed = true;
        for (ContactBatch batch:batches) {
            if(!batch.done){
                allDone = false;
            }
            if(!batch.failed){
                allFailed = false;
            }
        }
        if(allDone){
            // Only when every batch failed does the listener get onSyncFailed, and then no list is
            // built, so listItems stays empty.
            if(allFailed){
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null){
                            listener.onSyncFailed();
                        }
                    }
                });
                loading = false;
            }else{
                // Partial success still builds the list; contacts covered by failed batches simply
                // carry no link.
                buildSectionedList();
            }
        }
    }


    /**
     * Runs on the main thread, posted after the scan, and each batch later reports to
     * onBatchFinished on its own.
     */
    private void sendBatches(){
        for (ContactBatch batch: batches){
            batch.upload();
        }
    }

    private void buildSectionedList(){
        // Used only as a set of initials that already have a header; the values are ignored.
        HashMap<String, String> filledIndexes = new HashMap<>();
        // Relies on contacts being sorted by name. A header is inserted the first time each
        // initial appears, so Adam, Anna, Bob becomes A, Adam, Anna, B, Bob.
        for(int i=0;i<contacts.size();i++){
            Section contact = contacts.get(i);
            String index = contact.getSubheading().substring(0, 1).toUpperCase();
            if(!filledIndexes.containsKey(index)){
                filledIndexes.put(index, "");

                Section header = new Section(Section.ItemType.HEADER);
                header.setSubheading(index);

                listItems.add(header);
            }
            listItems.add(contact);
        }
        // The listener learns through onEmpty that listItems is ready.
        resetAndNotify();
    }


    /**
     * Strips spaces, brackets, dashes and plus signs before normalizing, so +960 123-4567 becomes
     * 9601234567 and then 1234567.
     */
    private String sanitizeNumber(String raw){
        return normalizeNumber(raw.replace(" ", "").replace("(", "").replace(")", "").replace("-", "").replace("+", ""));
    }

    private class ContactNameComparator implements Comparator<Section>{
        @Override
        public int compare(Section first, Section second) {
            // String.compareTo is case-sensitive, so names with uppercase initials sort before
            // names with lowercase ones.
            return first.getSubheading().compareTo(second.getSubheading());
        }
    }

    public List<Section> getItems(){
        // Returns the field itself, not a copy. It is null until a load begins or after
        // setCachedValue(null).
        return listItems;
    }

    /**
     * Skips headers and keeps contacts that were linked to a backend user. A null listItems throws
     * inside the try, so the result is simply empty.
     */
    public List<Section> getLinkedContacts(){
        List<Section> items = new ArrayList<>();
        try{
            for (Section item:listItems) {
                if(item.getType() == Section.ItemType.ITEM){
                    if(item.hasLink()){
                        items.add(item);
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return items;
    }

    public boolean isLoading(){
        return loading;
    }

    public void loadContacts(boolean force){
        // A call during a running scan only repeats onLoading; the scan is not restarted.
        if(isLoading()){
            if(listener != null){
                listener.onLoading();
            }
            return;
        }
        // Terms are checked before permission, so onTermsNotAccepted wins when both are missing.
        boolean isTncAccepted = new PreferenceStore(context).isTermsAccepted();
        if(!isTncAccepted){
            if(listener != null){
                listener.onTermsNotAccepted();
            }
            return;
        }
        // contacts is reset before the permission and reuse checks, so an early return below still
        // leaves it as an empty list.
        contacts = new ArrayList<>();
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
            if(listener != null){
                listener.onPermissionMissing();
            }
            return;
        }

        // Without force, a non-empty listItems is reported through onEmpty, the same signal used
        // when a freshly built list is ready.
        if(!force){
            // Reuse the list that was already built
            boolean isReusable = false;
            if(this.listItems != null){
                if(this.listItems.size() > 0){
                    isReusable = true;
                }
            }

            if(isReusable){
                if(listener != null){
                    listener.onEmpty();
                }
                return;
            }
        }
        // Fresh state for this scan. listItems is replaced now, so getItems returns an empty list
        // until the build finishes.
        batches = new ArrayList<>();
        pendingNumbers = new JSONArray();
        this.listItems = new ArrayList<>();
        // Set before the thread starts, so a call arriving in the meantime sees the load as
        // running.
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor contactCursor = null;
                try{
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(listener != null){
                                listener.onLoading();
                            }
                        }
                    });
                    lastSyncTime = System.currentTimeMillis();
                    // The phone data table holds one row per number, so a contact with two numbers
                    // yields two rows.
                    Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                    String[] projection = new String[] {
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.Contacts._ID, ContactsContract.Contacts._ID
                            ,ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                    };


                    // The column name alone is the selection, so only rows where it is non-zero
                    // are returned.
                    String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER;
                    String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
                    int count = 0;
                    contactCursor = context.getContentResolver ().query(uri, projection, selection, null, sortOrder);
                    contactCursor.moveToFirst();
                    while(!contactCursor.isAfterLast()){
                        String contactId = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        String name = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String number = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER ));
                        // Long.valueOf throws on a null or non-numeric id, which ends the whole
                        // scan through the catch below.
                        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,Long.valueOf(contactId));

                        Section contact =  new Section(Section.ItemType.ITEM);
                        contact.setHeading(contactId);
                        // A row that indexOf finds equal to an earlier contact only adds its
                        // number to that existing Section.
                        int pos = contacts.indexOf(contact);
                        if(pos == -1){
                            contact.setSubheading(name);
                            contact.setLabel(photoUri.toString());
                            if(contact.getItems() == null){
                                contact.setItems(new ArrayList<Keyword>());
                            }
                            String sanitizedNumber = sanitizeNumber(number);
                            Keyword numberEntry = new Keyword();
                            numberEntry.setWord(number);
                            numberEntry.setLabel(sanitizedNumber);
                            // When contains already finds the entry, the number is neither added
                            // nor queued for upload.
                            if(!contact.getItems().contains(numberEntry)){
                                contact.getItems().add(numberEntry);
                                pendingNumbers.put(numberEntry.getLabel());
                                count++;
                                // With 250 numbers, the 100th and 200th close batches 1 and 2, and
                                // the last 50 form batch 3 after the loop.
                                if(count >= batchSize){
                                    ContactBatch batch = new ContactBatch(batches.size() + 1, pendingNumbers);
                                    batches.add(batch);
                                    pendingNumbers = new JSONArray();
                                    count = 0;
                                }
                            }
                            contacts.add(contact);
                        }else{
                            // Same handling as the branch above for an extra number; the existing
                            // Section keeps its place in contacts.
                            contact = contacts.get(pos);
                            if(contact.getItems() == null){
                                contact.setItems(new ArrayList<Keyword>());
                            }
                            String sanitizedNumber = sanitizeNumber(number);
                            Keyword numberEntry = new Keyword();
                            numberEntry.setWord(number);
                            numberEntry.setLabel(sanitizedNumber);
                            if(!contact.getItems().contains(numberEntry)){
                                contact.getItems().add(numberEntry);
                                pendingNumbers.put(numberEntry.getLabel());
                                count++;
                                if(count >= batchSize){
                                    ContactBatch batch = new ContactBatch(batches.size() + 1, pendingNumbers);
                                    batches.add(batch);
                                    pendingNumbers = new JSONArray();
                                    count = 0;
                                }
                            }
                        }

                        contactCursor.moveToNext();
                    }
                    // Leftover numbers that do not fill a batch still get their own upload.
                    if(pendingNumbers.length() > 0){
                        ContactBatch batch = new ContactBatch(batches.size() + 1, pendingNumbers);
                        batches.add(batch);
                    }
                    // No batch means no numbers were found, so sorting and uploading are skipped
                    // and the listener hears onEmpty.
                    if(batches.size() > 0){
                        // Sorted here, before any batch is sent, because buildSectionedList
                        // depends on name order.
                        Collections.sort(contacts, new ContactNameComparator());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(listener != null){
                                    listener.onLoaded();
                                }
                            }
                        });
                        // Posted after onLoaded on the same looper, so the listener hears that the
                        // scan finished before any upload begins.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendBatches();
                            }
                        });
                    }else{
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(listener != null){
                                    listener.onEmpty();
                                }
                            }
                        });
                        // loading is cleared here because no batch will ever reach
                        // onBatchFinished.
                        loading = false;
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    // Any exception during the scan ends the load and reports onError.
                    loading = false;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(listener != null){
                                listener.onError();
                            }
                        }
                    });
                }finally {
                    // The cursor is closed whether the scan finished or threw.
                    if(contactCursor != null){
                        contactCursor.close();
                    }
                }
            }
        }).start();

    }

    /**
     * One upload of up to 100 numbers. onBatchFinished reads done and failed to tell when all work
     * has ended and whether any part succeeded.
     */
    private class ContactBatch{
        private boolean done = false;
        private boolean failed = false;
        private JSONArray numbers;
        private int batchIndex;

        ContactBatch(int index,JSONArray numbers){
            this.batchIndex = index;
            this.numbers = numbers;
        }

        /**
         * Compares each returned user's mobile with every number of every contact, ignoring case.
         * A contact that matches several users keeps the last one set. The triple loop runs on its
         * own thread.
         */
        private void matchContacts(final List<Offer> friends){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for(int i=0;i<friends.size();i++){
                        Offer friend = friends.get(i);

                        for(int j=0;j<contacts.size();j++){
                            Section contact = contacts.get(j);
                            int numberCount = contact.getItems().size();
                            if(numberCount > 0){
                                for(int k=0;k<numberCount;k++){
                                    String number = contact.getItems().get(k).getLabel();
                                    if(number != null) {
                                        // The stored label is the sanitized number, so the
                                        // backend's mobile matches only in that stripped form.
                                        if (number.equalsIgnoreCase(friend.getKind())) {
                                            contact.setLink(friend);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // done and onBatchFinished run on the main thread, so batch completions are
                    // checked one at a time.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            done = true;
                            onBatchFinished();
                        }
                    });
                }
            }).start();
        }

        private void handleResponse(HttpResponse response){
            List<Offer> friends = new ArrayList<>();
            // A failed request or an unreadable body marks the batch failed. matchContacts still
            // runs with an empty list, so the batch is always marked done.
            if(response.isSuccessful()){
                try{
                    JSONObject raw = new JSONObject(response.getMessage());
                    JSONArray data = raw.getJSONArray("data");
                    int length = data.length();
                    for(int i=0;i<length;i++){
                        // A malformed entry is dropped on its own, and the rest of the reply is
                        // still used.
                        try{
                            JSONObject item = data.getJSONObject(i);
                            Offer friend = new Offer();
                            // Offer fields carry user data: slot holds the id, title the name,
                            // subtitle the username, shortName the avatar and kind the mobile used
                            // for matching.
                            friend.setSlot(item.getInt("id"));
                            friend.setTitle(item.getString("name"));
                            friend.setSubtitle(item.getString("username"));
                            friend.setShortName(item.getString("avatar"));
                            friend.setKind(item.getString("mobile"));
                            friends.add(friend);
                        }catch (Exception ex){
                            ex.printStackTrace();
                            //skipping
                        }
                    }
                }catch (Exception ex) {
                    ex.printStackTrace();
                    failed = true;
                }
            }else{
                failed = true;
            }
            matchContacts(friends);
        }
        /**
         * Posts the numbers under the key numbers. A null or empty array, or any exception while
         * building the request, finishes the batch at once as failed, so onBatchFinished still
         * sees it done.
         */
        void upload(){
            try{
                if(numbers != null){
                    if(numbers.length() > 0){
                        String url = "https://backend.example/api/friends";
                        HttpRequest request = new HttpRequest(url , HttpRequest.HttpMethod.POST);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("numbers", numbers);
                        request.setJsonBody(jsonObject);
                        request.setTimeouts(300);
                        ApiCall apiCall = null;
                        apiCall = new ApiCall(context, request, new ResponseCallback() {
                            @Override
                            public void onResponse(HttpResponse response) {
                                handleResponse(response);
                            }
                        });
                        apiCall.execute();
                    }else {
                        done = true;
                        failed = true;
                        onBatchFinished();
                    }
                }else {
                    done = true;
                    failed = true;
                    onBatchFinished();
                }
            }catch (Exception ex){
                ex.printStackTrace();
                done = true;
                failed = true;
                onBatchFinished();
            }
        }
    }


    public void setListener(ContactListener listener){
        // Only one listener is kept, and null silences every callback.
        this.listener = listener;
    }

    // A null list makes the next loadContacts(false) read the phone book again
    public void setCachedValue(List<Section> listItems){
        this.listItems = listItems;
    }


    /**
     * onEmpty is sent both when no numbers were found and when a list is ready or reused, so this
     * callback alone does not separate those cases.
     */
    public interface ContactListener{
        void onLoading();
        void onEmpty();
        void onLoaded();
        void onSyncFailed();
        void onError();
        void onPermissionMissing();
        void onTermsNotAccepted();
    }
}
