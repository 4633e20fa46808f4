/*
 * Collects a problem report made of a category, a description, contact details, an optional
 * incident time and photos, then hands it off for later upload. On commit the input is validated,
 * and an update check runs through UpdateAgent; for some statuses it falls back to querying the
 * update server directly. Each outcome of that query submits the report, either at once or when
 * the update prompt is dismissed. Submission writes the report JSON and copies the chosen photos
 * under a feedback folder on external storage in a background task, asks the watch for its reports
 * when upload is checked, and finishes the host activity. selectedImages is the shared state
 * behind the photo grid, the preview activity and the copy step.
 */
package companion.misc;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.feedback.BigPictureActivity;
import com.torsazo.companion.ota.UpdateResponse;
import com.torsazo.companion.view.TorsazoGridView;
import com.torsazo.watch.TransmitionClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FeedbackFragment extends Fragment implements View.OnClickListener {
    private EditText contactEdit;
    private EditText contentEdit;
    private TextView timeText;
    /**
     * Photos the user picked, stored as file URIs in display order. The grid, the preview activity
     * (request 102) and copyPics all read this list, and a request 102 result replaces it
     * wholesale.
     */
    private ArrayList<Uri> selectedImages = new ArrayList<>();
    private ImageAdapter imageAdapter;
    private String feedbackType;
    private String feedbackSubTitle;
    /**
     * File URI handed to the camera in openCamera and read back when request 101 returns; it only
     * has meaning between those two steps.
     */
    private Uri mTempPhotoUri;
    public static String TITLE_KEY = "feedback_title";
    public static String SUB_TITLE_KEY = "feedback_sub_title";
    /**
     * Epoch milliseconds of the chosen incident time. It stays 0 if the user never completes both
     * the date and time pickers, and it is sent in the report as is.
     */
    private long happenedAt;
    private TextView descCount;
    private static final String TAG = "FeedbackFragment";
    /**
     * Used only as the denominator of the character counter, e.g. 37 typed characters display as
     * 37/200.
     */
    private static final int MAX_COUNT = 200;
    /**
     * Both dialogs are created lazily and reused, so repeated show calls do not stack copies.
     */
    private ConfirmDialog progressDialog;
    private ConfirmDialog updateDialog;
    private CheckBox uploadCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads both keys from getArguments without a null check, so the fragment must be created
        // with an arguments Bundle.
        feedbackType = getArguments().getString(TITLE_KEY);
        feedbackSubTitle = getArguments().getString(SUB_TITLE_KEY);
        BugReportReceiver.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view) {
        TextView typeInfo = (TextView) view.findViewById(R.id.feedback_type);
        // Shows the category path as "type > subtitle", e.g. "Bluetooth > Pairing".
        typeInfo.setText(String.format("%s > %s", feedbackType, feedbackSubTitle));
        contactEdit = (EditText) view.findViewById(R.id.contact_edit);
        contentEdit = (EditText) view.findViewById(R.id.edit_content);
        contentEdit.addTextChangedListener(textWatcher);
        descCount = (TextView) view.findViewById(R.id.desc_count);
        // Sets the starting counter for the field, normally 0/200; the text watcher keeps it
        // current after each edit.
        descCount.setText(String.format("%s/%s", contentEdit.length(), MAX_COUNT));
        timeText = (TextView) view.findViewById(R.id.time_tv);
        uploadCheck = (CheckBox) view.findViewById(R.id.check_box);
        uploadCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only unchecking asks for confirmation. Cancel re-checks the box, which fires
                // this listener again with isChecked true and so shows no second dialog. Confirm
                // leaves the box unchecked, so submission later skips the watch request and the
                // task clears LogManager's cache.
                if (!isChecked) {
                    final ConfirmDialog dialog = new ConfirmDialog(getActivity());
                    dialog.setMessage(getString(R.string.msg_not_upload_tip));
                    dialog.setCancelable(true);
                    dialog.setButtons(getString(R.string.choose_cancel), getString(R.string.choose_confirm));
                    dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
                        @Override
                        public void onCancel() {
                            buttonView.setChecked(true);
                            dialog.dismiss();
                        }

                        @Override
                        public void onSubmit() {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
        TorsazoGridView gridView = (TorsazoGridView) view.findViewById(R.id.gridView);
        imageAdapter = new ImageAdapter(getActivity());
        // Seeds the grid from selectedImages, which is empty on first creation, so the grid starts
        // with just the add tile.
        imageAdapter.setItems(buildImageItems(selectedImages));
        gridView.setAdapter(imageAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ImageItem imageItem = imageAdapter.getItemAt(position);
                // Type 2 is the add tile and type 1 is a chosen photo. Because buildImageItems
                // puts photos first, the tapped position is also the photo's index in
                // selectedImages. The preview activity receives that index as num_id together with
                // the full list, and its result comes back through request 102.
                if (2 == imageItem.type) {
                    showPhotoChooser();
                } else if (1 == imageItem.type) {
                    Intent intent = new Intent(getActivity(), BigPictureActivity.class);
                    intent.putExtra("num_id", position);
                    intent.putParcelableArrayListExtra("big_image_list", selectedImages);
                    startActivityForResult(intent, 102);
                }
            }
        });

        view.findViewById(R.id.choose_datetime).setOnClickListener(this);
        view.findViewById(R.id.commit_btn).setOnClickListener(this);
    }

    /**
     * Created as a field initializer, so it exists before initViews attaches it. Only
     * onTextChanged does any work, refreshing the counter on every edit.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            descCount.setText(String.format("%s/%s", contentEdit.length(), MAX_COUNT));
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_datetime:
                showDatePicker();
                break;
            case R.id.commit_btn:
                // The checks run in a fixed order and stop at the first failure, each showing its
                // own message: description, contact, watch link (only when log upload is checked),
                // then network. Passing all of them starts the progress dialog and the update
                // check, which leads to submission.
                if (TextUtils.isEmpty(contentEdit.getText())) {
                    showMessageDialog(R.string.msg_feedback_empty);
                } else if (TextUtils.isEmpty(contactEdit.getText())) {
                    showMessageDialog(R.string.msg_contact_empty);
                } else if (uploadCheck.isChecked() &&
                        !TransmitionClient.getInstance().isConnected()) {
                    showMessageDialog(R.string.msg_bt_disconnect);
                } else if (!NetworkUtils2.isNetworkAvailable(getActivity())) {
                    showMessageDialog(R.string.msg_network_disable);
                } else {// 检查更新
                    showProgress();
                    checkUpdate();
                }
                break;
            default:
                break;
        }
    }

    private void checkUpdate() {
        // Codes 0, 2 and 6 close the progress dialog and show the update prompt, whose dismissal
        // submits the report. Codes 1 and 7 leave the progress dialog up and query the update
        // server directly. Any other code changes nothing on screen. The listener is detached
        // after its first callback.
        UpdateAgent updateAgent = UpdateAgent.getInstance(CompanionApplication.getInstance());
        updateAgent.setListener(new UpdateListener() {
            @Override
            public void onUpdateStatus(int status, UpdateResponse response) {
                switch (status) {
                    case 0:
                    case 2:
                    case 6:
                        dismissProgress();
                        showUpdateDialog();
                        break;
                    case 1:
                    case 7:
                        requestUpdateInfo();
                        break;
                    default:
                        break;
                }
                // 清除监听引用
                updateAgent.setListener(null);
            }
        });
        updateAgent.checkUpdate();
    }

    private void requestUpdateInfo() {
        String appModel = AppPrefs.getWatchModel();
        // Spaces are stripped before the comparison, so a model name stored with spaces still
        // matches its compact form. An empty model, or that one model name, is replaced by a fixed
        // app name for the query.
        appModel = appModel.replaceAll(" ", "");
        if (TextUtils.isEmpty(appModel) || "Moto360".equals(appModel)) {
            appModel = "ticwearrom";
        }
        // Builds a GET query whose app, channel, curversion and uid parameters come from AppPrefs
        // and the device.
        StringBuilder url = new StringBuilder();
        url.append("http://update-server.example").append("/api/latest.json?");
        url.append("app=").append(appModel);
        url.append("&channel=").append(AppPrefs.getChannel());
        url.append("&curversion=").append(AppPrefs.getCurrentVersion());
        url.append("&uid=").append(AppPrefs.getDeviceId(getActivity()));
        JsonStringRequest request = new JsonStringRequest(Request.Method.GET, url.toString(), null, new Response.Listener<String>() {
            @Override
            public void onResponse(String str) {
                parseUpdate(str);
            }

            // Both branches end in either the update prompt or direct submission. A version number
            // above the current one shows the prompt. A blank body, unparsable JSON or a number
            // not above the current one submits at once. For example, number 120 against current
            // 118 prompts, while 118 submits. A missing number reads as 0 through getLongValue.
            public void parseUpdate(String response) {
                dismissProgress();
                JSONObject obj = null;
                if (!TextUtils.isEmpty(response)) {
                    try {
                        obj = JSON.parseObject(response);
                    } catch (RuntimeException e) {
                        obj = null;
                    }
                }
                if (obj != null) {
                    if (obj.getLongValue("number") > AppPrefs.getCurrentVersion()) {
                        showUpdateDialog();// 提示升级
                    } else {
                        submitFeedback();
                    }
                } else {
                    submitFeedback();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request does not block the user; the report is submitted without the
                // version check.
                dismissProgress();
                submitFeedback();
            }
        });
        CompanionApplication.getInstance().appRequestQueue.add(request);
    }

    private void showUpdateDialog() {
        // Built only once, so its dismiss listener is attached only once. Because the dialog is
        // cancelable, closing it with its button or by cancelling it both lead to submitFeedback.
        if (updateDialog == null) {
            updateDialog = new ConfirmDialog(getActivity());
            updateDialog.setMessage(getString(R.string.msg_check_update_tip));
            updateDialog.setCancelable(true);
            updateDialog.setSingleButton(getString(R.string.dialog_optimise_cancel));
            updateDialog.setButtonListener(new ConfirmDialog.ButtonListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onSubmit() {
                    updateDialog.dismiss();
                }
            });
            // Dialog消失时，提交反馈
            updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    submitFeedback();
                }
            });
        }

        // Avoids showing the same instance twice when the prompt is requested while it is already
        // on screen.
        if (!updateDialog.isShowing()) {
            updateDialog.show();
        }
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ConfirmDialog(getActivity());
            // Loading mode with an empty label; later showProgress calls reuse this same instance.
            progressDialog.setLoadingText("");
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        // Does nothing if the progress dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void submitFeedback() {
        //发送请求，获取手表上的报告
        if (uploadCheck.isChecked()) {
            TransmitionClient.getInstance().sendAction(
                    "/companion/get_reports");
        }
        // The JSON is built now on the main thread while the views still exist. The activity
        // finishes right after, so the file work carries on in the background after this screen
        // closes.
        new FeedbackSubmitTask(buildFeedbackJson(), uploadCheck.isChecked())
                .execute();
        getActivity().finish();
    }

    /**
     * Background half of submission. path carries the report JSON text, not a file path, and
     * keepCache mirrors the upload checkbox. The steps run in order: write feedback.json, replace
     * the contents of the pics folder with the chosen photos, empty the logs folder, then clear
     * LogManager unless the logs are to be uploaded.
     */
    class FeedbackSubmitTask extends AsyncTask<Void, Void, Void> {
        String path;
        boolean keepCache;

        FeedbackSubmitTask(String path, boolean keepCache) {
            this.path = path;
            this.keepCache = keepCache;
        }

        @Override
        protected Void doInBackground(Void... params) {
            saveFeedbackJson(path);
            copyPics();
            deleteLogs();
            if (!keepCache) {
                LogManager.getInstance().clear();
            }
            return null;
        }
    }

    private void showMessageDialog(int msgId) {
        // Builds a new dialog for each message. Its single button dismisses it and does nothing
        // else, so the user stays on the form.
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setMessage(getString(msgId));
        dialog.setCancelable(true);
        dialog.setSingleButton(getString(R.string.dialog_optimise_cancel));
        dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSubmit() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Removes everything inside feedback/logs on external storage; deleteDir leaves the logs
     * folder itself in place.
     */
    private void deleteLogs() {
        File logsDir = new File(Environment.getExternalStorageDirectory() + File.separator
                + "feedback" + File.separator +"logs");
        if (logsDir.exists()) {
            deleteDir(logsDir);
        }
    }


    /**
     * Picks the first non-empty identifier in the order phone number, email, wwid; if all three
     * are empty, the wwid value is returned as it is.
     */
    private String getUserAccount() {
        AccountInfo accountInfo = AccountManager.getInstance(getActivity()).getAccountInfo();
        String account = accountInfo.getPhoneNumber();
        if (TextUtils.isEmpty(account)) {
            account = accountInfo.getEmail();
        }

        if (TextUtils.isEmpty(account)) {
            account = accountInfo.getWwid();
        }
        return account;
    }

    private void showDatePicker() {
        // The pickers start at the current date and time. Only the date, hour and minute are
        // replaced later, so the seconds and milliseconds from when the picker opened remain in
        // happenedAt.
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(year, monthOfYear, dayOfMonth);
                // Choosing a date leads into the time picker with the same Calendar. Cancelling
                // either picker leaves happenedAt and the label unchanged.
                showTimePicker(calendar);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.choose_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        datePickerDialog.show();

    }

    private void showTimePicker(final Calendar cal) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                happenedAt = cal.getTimeInMillis();
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
                // The label always uses the yyyy/MM/dd HH:mm pattern, which is 24-hour, even when
                // the picker itself shows a 12-hour clock.
                timeText.setText(format.format(cal.getTime()));
            }
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat
                .is24HourFormat(getActivity()));

        timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.choose_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        timePickerDialog.show();
    }

    /**
     * 显示图片选择对话框
     */
    private void showPhotoChooser() {
        FeedbackDialog feedbackDialog = new FeedbackDialog(getActivity(), R.style.WatchFaceDialogStyle);
        feedbackDialog.setListener(new FeedbackDialog.ChoiceListener() {
            @Override
            public void onCamera() {
                openCamera();
            }

            @Override
            public void onPhoto() {
                // Request code 100 sends the gallery result to the case 100 branch of
                // onActivityResult.
                AccountUtils.pickPhoto(getActivity(), 100);
            }
        });
        feedbackDialog.show();
    }

    private void openCamera() {
        // Photos go to a photoTemp folder on external storage, named after the current time in
        // milliseconds. If the folder cannot be created the camera is not opened. The URI is kept
        // in mTempPhotoUri because the request 101 branch does not read the result intent.
        File mTempPhotoPath = new File(Environment.getExternalStorageDirectory(), "photoTemp");
        if (!mTempPhotoPath.exists() && !mTempPhotoPath.mkdirs()) {
            LogManager2.log(TAG, "create photo temp dir fail.");
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mTempPhotoUri = Uri.fromFile(new File(mTempPhotoPath,
                (System.currentTimeMillis() + ".jpg")));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempPhotoUri);
        intent.putExtra("return-data", false);
        startActivityForResult(intent, 101);
    }

    private String buildFeedbackJson() {
        JSONObject json = new JSONObject();
        json.put("source", "ticwatch");
        json.put("phoneModel", android.os.Build.MODEL);
        json.put("phoneOsVersion", android.os.Build.VERSION.RELEASE);
        json.put("companionVersion", getAppVersion());
        json.put("wwid", getUserAccount());
        json.put("watchModel", AppPrefs.getWatchModel());
        json.put("watchDeviceName", AppPrefs.getWatchDeviceName());
        json.put("watchOsVersion", AppPrefs.getWatchOsVersion());
        json.put("deviceId", AppPrefs.getDeviceId(getActivity()));
        // For the "others" category, the subtitle becomes the classification and the text is left
        // empty. For any other category, the type and subtitle fill the two fields.
        if (getString(R.string.feedback_type_others).equals(feedbackType)) {
            json.put("feedbackClassification", feedbackSubTitle);
            json.put("feedbackClassificationText", "");
        } else {
            json.put("feedbackClassification", feedbackType);
            json.put("feedbackClassificationText", feedbackSubTitle);
        }
        json.put("feedbackContent", contentEdit.getText().toString());
        json.put("contact", contactEdit.getText().toString());
        // 0 when no time was chosen.
        json.put("happenedAt", happenedAt);
        json.put("isOverseas", AppInfo.isOverseas(getActivity()));
        return json.toJSONString();
    }

    private void saveFeedbackJson(String path) {
        // Writes the JSON text to feedback/feedback.json, overwriting any earlier file. A failed
        // mkdirs is only logged; the write that follows then throws an IOException, which is
        // printed, and no file is produced.
        File feedbackFile = new File(Environment.getExternalStorageDirectory(), "feedback");
        if (!feedbackFile.exists() && !feedbackFile.mkdirs()) {
            LogManager2.log(TAG, "failed to create feedback dir.");
        }
        FileWriter fw = null;
        try {
            fw = new FileWriter(new File(feedbackFile, "feedback.json"));
            fw.write(path);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.flush();
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void copyPics() {
        // Prepares feedback/pics by creating it if it is absent, or otherwise emptying it so that
        // only the current selection remains. Each selected URI is turned back into a File and
        // copied under its own name. Two photos with the same name end up as one file, because
        // copyFile replaces an existing target. A URI that fails to parse is skipped.
        File picsFile = new File(Environment.getExternalStorageDirectory()
                + File.separator + "feedback" + File.separator + "pics");
        if (!picsFile.exists()) {
            if (!picsFile.mkdirs()) {
                LogManager2.log(TAG, "failed to create pics dir." + picsFile.toString());
                return;
            }
        } else {
            deleteDir(picsFile);
        }

        for (Uri uri : selectedImages) {
            try {
                Log.v(TAG, "uri = " + uri.toString());
                File file = new File(new URI(uri.toString()));
                Log.v(TAG, "src name = " + file.getName());
                copyFile(file, new File(picsFile, file.getName()));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    private String getAppVersion() {
        // Falls back to an empty string when the package lookup fails or versionName is null, so
        // the JSON never carries a null version.
        String version = "";
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = info.versionName;
        } catch (Exception ignore) {
        }
        if (version == null) {
            version = "";
        }
        return version;
    }

    private boolean copyFile(File sourceFile, File targetFile) {
        // Returns false and touches nothing when either file is null or the source does not exist.
        if (sourceFile == null || !sourceFile.exists() || targetFile == null) {
            return false;
        }

        LogManager2.logFormat(TAG, "copy %s to %s ", sourceFile.toString(), targetFile.toString());
        if (targetFile.exists()) {
            targetFile.delete();
        }

        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(targetFile);
            // Copies in 4096-byte chunks; a 10000-byte file takes reads of 4096, 4096 and 1808
            // bytes before read returns -1.
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            try {
                // Forces the written data to the storage device. A sync failure is ignored, and
                // the copy still counts as a success.
                out.getFD().sync();
            } catch (IOException ignore) {
            }
            // The result is already decided before the streams close; a close failure in finally
            // is only printed.
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean deleteDir(File dir) {
        // Deletes everything below dir, but never dir itself. It works depth first, so a subfolder
        // is emptied before it is deleted. It returns false if any deletion failed, yet it keeps
        // deleting the rest. A null listing, as for a missing folder, returns true.
        boolean result = true;
        File[] fileArr = dir.listFiles();

        if (fileArr != null) {
            for (File file : fileArr) {
                if (file.isDirectory()) {
                    result &= deleteDir(file);
                }

                if (!file.delete()) {
                    Log.w("FileUtils", "Failed to delete " + file);
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager2.log(TAG, "onReceived Activity result = " + requestCode + "resultCode =" + resultCode);
        // The request codes match the launches in this class: 101 is the camera, 100 the gallery
        // pick and 102 the full-size preview. Each accepted result updates selectedImages and then
        // rebuilds the grid items.
        switch (requestCode) {
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Log.v(TAG, "mTempPhotoUri = " + mTempPhotoUri);
                        File photo = new File(new URI(mTempPhotoUri.toString()));
                        // The photo is added only if the camera actually wrote the file, so a
                        // capture that returns OK without writing it leaves the list unchanged.
                        if (photo.exists()) {
                            selectedImages.add(mTempPhotoUri);
                            imageAdapter.setItems(buildImageItems(selectedImages));
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 100:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (data.getData() == null) {
                        return;
                    }
                    // The picked content URI is resolved to a file path and stored as a file URI,
                    // so copyPics can later open it as a File. A URI that yields no path is
                    // ignored.
                    String path = UriUtils.getPath(getActivity(), data.getData());
                    if (!TextUtils.isEmpty(path)) {
                        Uri fileUri = Uri.fromFile(new File(path));
                        LogManager2.logFormat(TAG, "path　＝ %s uri = %s", path, fileUri.toString());
                        selectedImages.add(fileUri);
                        imageAdapter.setItems(buildImageItems(selectedImages));
                    }
                }
                break;
            case 102:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<Uri> result = data.getParcelableArrayListExtra("result_image_list");
                    // The list the preview returns replaces the current selection entirely, so
                    // removing one of three photos there leaves two here.
                    selectedImages.clear();
                    selectedImages.addAll(result);
                    imageAdapter.setItems(buildImageItems(selectedImages));
                }
                break;
        }
    }


    /**
     * Displays the items built by buildImageItems. setItems copies the given list into the
     * adapter's own list and refreshes the grid.
     */
    public class ImageAdapter extends BaseAdapter {

        private List<ImageItem> items = new ArrayList<>();

        public void setItems(List<ImageItem> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public ImageItem getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private Context context;

        public ImageAdapter(Context mContext) {
            context = mContext;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new rounded view is built on every call rather than reusing convertView, and it
            // fills its grid cell.
            RoundedImageView roundedImageView = new RoundedImageView(context);
            roundedImageView.setCornerRadius(10);
            roundedImageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            ImageItem imageItem = items.get(position);
            // A photo loads from its URI and is centered; the add tile loads its drawable
            // stretched to fill the cell.
            if (1 == imageItem.type) {
                roundedImageView.setScaleType(ImageView.ScaleType.CENTER);
                Glide.with(FeedbackFragment.this).load(imageItem.uri).into(roundedImageView);
            } else if (2 == imageItem.type) {
                roundedImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                Glide.with(FeedbackFragment.this).load(imageItem.resourceId).into(roundedImageView);
            }

            return roundedImageView;
        }
    }

    /**
     * Maps each URI, in order, to a type 1 item, then appends one type 2 add tile while there are
     * fewer than four photos. For example, 3 photos give 4 items with the tile last, while 4
     * photos give 4 items and no tile, so no more photos can be added from the grid.
     */
    private List<ImageItem> buildImageItems(ArrayList<Uri> images) {
        List<ImageItem> images1 = new ArrayList<>();
        for (Uri image : images) {
            images1.add(new ImageItem(1, image, -1));
        }
        if (images1.size() < 4) {
            images1.add(new ImageItem(2, null, R.drawable.ic_add));
        }
        return images1;
    }

    /**
     * Type 1 is a chosen photo, with uri set and resourceId -1. Type 2 is the add tile, with a
     * null uri and a drawable id.
     */
    public static class ImageItem {
        int type;
        Uri uri;
        int resourceId;

        public ImageItem(int type, Uri uri, int resourceId) {
            this.type = type;
            this.uri = uri;
            this.resourceId = resourceId;
        }
    }
}
