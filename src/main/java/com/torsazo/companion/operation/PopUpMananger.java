/*
 * Keeps a queue of one-time pop-up tasks (video, MIUI warning, update check, contact notice, ad)
 * and shows at most one task per showPopUpDialogs call, lowest priority number first. Tasks are
 * added through addTask/offerTask, which saves the queue to AppPrefs as a string of priority
 * digits. Before each poll, showPopUpDialogs rebuilds the queue from that string, so the saved
 * string, not the in-memory queue, is what counts. Showing is gated by two shared flags:
 * popUpEnabled, cleared after every dispatch, and paused, set through setPaused or setActive.
 */
package com.torsazo.companion.operation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.PushAdActivity;
import com.torsazo.companion.R;
import com.torsazo.companion.ota.OtaUpdateManager;
import com.torsazo.wear.common.base.TicwatchModels;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;

import companion.misc.AppPrefs;
import companion.misc.ConfirmDialog;
import companion.misc.ContactPreferences;
import companion.misc.Logger;

public class PopUpMananger {

    /**
     * Declared volatile so the double-checked locking in getInstance lets other threads see the
     * assigned reference.
     */
    private static volatile PopUpMananger instance = null;

    /**
     * Starts false, so nothing shows until setPopUpEnabled(true), setActive(true) or
     * setPopUpShowing(false) turns it on.
     */
    private boolean popUpEnabled;
    private boolean paused;
    private ConfirmDialog miuiDialog;
    private ConfirmDialog contactDialog;
    /**
     * Holds each task at most once through offerTask, ordered by PopUpTask priority.
     */
    private Queue<PopUpTask> taskQueue;

    public static PopUpMananger getInstance() {
        if (instance == null) {
            synchronized (PopUpMananger.class) {
                if (instance == null) {
                    instance = new PopUpMananger();
                    // The queue is created inside the lock, once, right after the instance is
                    // assigned.
                    instance.initTaskQueue();
                }
            }
        }
        return instance;
    }

    public void setPopUpEnabled(boolean value) {
        popUpEnabled = value;
    }

    public boolean isPopUpEnabled() {
        return popUpEnabled;
    }

    public void setPaused(boolean value) {
        paused = value;
    }

    /**
     * Active while the main screen is in front; becoming active also allows the next pop-up.
     */
    public void setActive(boolean active) {
        // Pausing never clears popUpEnabled, so setActive(false) followed by setActive(true)
        // allows showing again.
        paused = !active;
        if (active) {
            popUpEnabled = true;
        }
    }

    /**
     * While a pop-up of the caller's own shows, no queued one follows it.
     */
    public void setPopUpShowing(boolean showing) {
        // Reuses popUpEnabled, so setPopUpShowing(false) also re-enables showing after a queued
        // task cleared the flag.
        popUpEnabled = !showing;
    }

    public boolean canShowPopUp() {
        return popUpEnabled && !paused;
    }

    public boolean addTask(PopUpTask task) {
        return offerTask(task);
    }

    public void showNext(Activity activity, Handler uiThreadHandler) {
        showPopUpDialogs(activity, uiThreadHandler);
    }

    public void cancelAll() {
        dismissDialogs();
    }


    /**
     * The priority number sets poll order (2 comes out first) and is also the single character
     * written by saveTaskList, so each value must stay one digit and match a case in
     * restoreTaskList.
     */
    public enum PopUpTask {
        VIDEO("video", 2),
        MIUI("miui", 3),
        UPDATE("update",4),
        CONTACT("contact",5),
        AD("ad",6);

        private String taskName = "";
        private int priority = 0;

        PopUpTask(String taskName, int priority) {
            this.taskName = taskName;
            this.priority = priority;
        }

        public String getTaskName() {
            return taskName;
        }

        public int getPriority() {
            return priority;
        }
    }

    public void showPopUpDialogs(final Context context, Handler uiThreadHandler) {
        if (!popUpEnabled || paused) {
            Logger.log("PopUpManager", "Can not show popups right now!");
            return;
        }

        Logger.log("PopUpManager", "showPopUpDialogs");

        // Replaces the in-memory queue with the saved list, so tasks added in an earlier run still
        // come out here.
        restoreTaskList();
        // Removes the head and saves the shortened list, so each task is dispatched once even if
        // its dialog is skipped.
        PopUpTask task = pollTask();
        if (task != null) {
            switch (task) {
                case VIDEO:
                    Logger.log("PopUpManager", "show VIDEO Dialog");
                    showVideoDialog(context);
                    // Each dispatched task clears popUpEnabled whether or not anything appears, so
                    // the next task needs the flag set again first.
                    popUpEnabled = false;
                    break;
                case MIUI:
                    Logger.log("PopUpManager", "show MIUI Dialog");
                    showMiuiDialog(context);
                    popUpEnabled = false;
                    break;
                case UPDATE:
                    Logger.log("PopUpManager", "show UPDATE Dialog");
                    // The update case shows nothing itself; it calls OtaUpdateManager with the
                    // handler and true.
                    OtaUpdateManager.getInstance().checkForUpdate(uiThreadHandler, true);
                    popUpEnabled = false;
                    break;
                case CONTACT:
                    Logger.log("PopUpManager", "show CONTACT Dialog");
                    showContactDialog(context);
                    popUpEnabled = false;
                    break;
                case AD:
                    Logger.log("PopUpManager", "show AD Dialog");
                    // The ad case only posts an empty message with code 1026 to uiThreadHandler.
                    uiThreadHandler.sendEmptyMessage(1026);
                    popUpEnabled = false;
                default:
                    break;
            }
        }
    }


    private void showVideoDialog(Context context) {
        // Shows only once, and only when the saved watch model passes supportTelephony.
        if (!AppPrefs.hasShownVideo(context) && TicwatchModels.supportTelephony(AppPrefs.getWatchModel())) {
            // Marked as shown before the activity starts, so a later call skips it even if the
            // screen is left early.
            AppPrefs.setVideoShown(context);
            Intent intent = new Intent(context, PushAdActivity.class);
            intent.putExtra("type",1);
            // The next statement casts context to Activity, so a VIDEO task needs an Activity
            // context; showNext always passes one.
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        } else {
            cancelTask(PopUpTask.VIDEO);
        }
    }

    private void showMiuiDialog(final Context context) {
        // Runs only when the maker is Xiaomi (any case) and the warning was not shown before; the
        // flag is set before showing.
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && !AppPrefs.isMiuiWarningShown()) {
            AppPrefs.setMiuiWarningShown(true);
            miuiDialog = new ConfirmDialog(context);
            miuiDialog.setTitleAndMessage(R.string.noti_miui_warning_title, R.string.noti_miui_warning_title);
            View dialogView = LayoutInflater.from(context).inflate(R.layout.view_miui_warning, null);
            miuiDialog.setCustomView(dialogView);
            // Passes a single button label with null for the second; both listener callbacks only
            // dismiss the dialog.
            miuiDialog.setButtons(context.getResources().getString(R.string.btn_i_known), null);
            miuiDialog.setCanceledOnTouchOutside(false);
            miuiDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onSubmit() {
                    miuiDialog.dismiss();
                }

                @Override
                public void onCancel() {
                    miuiDialog.dismiss();
                }
            });
            if (!miuiDialog.isShowing()) {
                miuiDialog.show();
            }
        } else {
            cancelTask(PopUpTask.MIUI);
        }
    }


    private void showContactDialog(final Context context) {
        // Shown only once, and there is no cancelTask call when it is skipped.
        if (!ContactPreferences.isMessageSeen(context)) {
            ContactPreferences.setMessageSeen(context,true);
            contactDialog = new ConfirmDialog(context);
            contactDialog.setTitleAndMessageText(
                    (CharSequence)context.getResources().getString(R.string.contact_error_title),
                    (CharSequence) context.getResources().getString(R.string.contact_error_content)
            );
            contactDialog.setButtons(context.getResources().getString(R.string.contact_error_cancel), context.getResources().getString(R.string.contact_error_ok));
            contactDialog.setCanceledOnTouchOutside(false);
            contactDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onSubmit() {
                    contactDialog.dismiss();
                }

                @Override
                public void onCancel() {
                    // The onCancel path opens BrowserActivity on the help URL with can_goback
                    // false, then closes the dialog; onSubmit only closes it.
                    Intent intent = new Intent(context, BrowserActivity.class);
                    intent.putExtra("url",context.getString(R.string.contact_help_url));
                    intent.putExtra("can_goback",false);
                    context.startActivity(intent);
                    contactDialog.dismiss();
                }
            });
            if (!contactDialog.isShowing()) {
                contactDialog.show();
            }
        }
    }


    /*************** PopUpTask Queue Maintain ***************/
    private void initTaskQueue() {
        /* queue is maintained by the priority of the task */
        Logger.log("PopUpManager", "Init PopUpTask queue.");
        // The initial capacity equals the number of task kinds, five, which offerTask's duplicate
        // check never exceeds.
        taskQueue = new PriorityQueue<PopUpTask>(PopUpTask.values().length, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareTasks((PopUpTask)lhs, (PopUpTask)rhs);
            }

            public int compareTasks(PopUpTask task1, PopUpTask task2) {
                // Sorts by ascending priority, for example VIDEO (2) before AD (6), so poll
                // returns the smallest number.
                return task1.getPriority() == task2.getPriority() ? 0 :(task1.getPriority() > task2.getPriority() ? 1: -1);
            }
        });

    }

    public boolean offerTask(PopUpTask task) {
        boolean isOfferSuccess = false;
        if (taskQueue == null) {
            Logger.log("PopUpManager", "Queue is null, maybe need init first.");
        } else if (taskQueue.contains(task)){
            Logger.log("PopUpManager", "OfferTask failed, " + task.getTaskName() + " already exist!");
        } else {
            isOfferSuccess = taskQueue.offer(task);
            if (isOfferSuccess) {
                saveTaskList();
            } else {
                Logger.log("PopUpManager", "OfferTask failed, internal error.");
            }
        }
        return isOfferSuccess;
    }

    /**
     * Returns null on an empty or missing queue; the list is saved even when nothing was removed.
     */
    public PopUpTask pollTask() {
        PopUpTask task = null;
        if (taskQueue == null) {
            Logger.log("PopUpManager","Queue is null, maybe need init first.");
        } else {
            task = taskQueue.poll();
            saveTaskList();
        }
        return task;
    }

    private void saveTaskList() {
        Logger.log("PopUpManager", "Saving PopUpTask list.");
        if (taskQueue == null) {
            Logger.log("PopUpManager","Queue is null, maybe need init first.");
        } else {
            // An empty queue saves an empty string, which restoreTaskList turns back into an empty
            // queue.
            String savedTaskList = "";
            for (PopUpTask task: taskQueue) {
                // Iterates in heap order, not sorted order, which is fine because restoring
                // re-offers each task and the queue reorders it; for example VIDEO, UPDATE and AD
                // save as three digits such as "246".
                savedTaskList += task.getPriority();
            }
            Logger.log("PopUpManager", "savedTaskList is " + savedTaskList);
            AppPrefs.setSavedTaskList(savedTaskList);
        }
    }

    public void restoreTaskList() {
        String savedTaskList = AppPrefs.getSavedTaskList();
        Logger.log("PopUpManager", "Restoring PopUpTask list: " + savedTaskList);
        if (taskQueue == null) {
            Logger.log("PopUpManager", "Before restore, init queue");
            initTaskQueue();
        } else {
            Logger.log("PopUpManager", "Before restore, clear queue");
            // Clearing first makes the saved string the only source of tasks, dropping anything
            // that was only in memory.
            taskQueue.clear();
        }
        // Reads one character per task; characters outside 2 to 6 match no case and are ignored,
        // and a repeated digit is offered again because this loop skips the duplicate check in
        // offerTask.
        for (int idx = 0; idx < savedTaskList.length(); idx++) {
            char c = savedTaskList.charAt(idx);
            switch (c) {
                case '2':
                    taskQueue.offer(PopUpTask.VIDEO);
                    Logger.log("PopUpManager", "Restore " + PopUpTask.VIDEO.getTaskName());
                    break;
                case '3':
                    taskQueue.offer(PopUpTask.MIUI);
                    Logger.log("PopUpManager", "Restore " + PopUpTask.MIUI.getTaskName());
                    break;
                case '4':
                    taskQueue.offer(PopUpTask.UPDATE);
                    Logger.log("PopUpManager", "Restore " + PopUpTask.UPDATE.getTaskName());
                    break;
                case '5':
                    taskQueue.offer(PopUpTask.CONTACT);
                    Logger.log("PopUpManager", "Restore " + PopUpTask.CONTACT.getTaskName());
                    break;
                case '6':
                    taskQueue.offer(PopUpTask.AD);
                    Logger.log("PopUpManager", "Restore " + PopUpTask.AD.getTaskName());
                default:
            }
        }
    }

    public void dismissDialogs() {
        // Closes only dialogs that are showing and drops their references; the queue and flags are
        // left as they are.
        if (miuiDialog != null && miuiDialog.isShowing()) {
            miuiDialog.dismiss();
            miuiDialog = null;
        }
        if (contactDialog != null && contactDialog.isShowing()) {
            contactDialog.dismiss();
            contactDialog = null;
        }
    }

    public boolean cancelTask(PopUpTask task) {
        boolean result = false;
        if (taskQueue == null) {
            Logger.log("PopUpManager", "cancel task failed, queue is null");
        } else {
          // Returns false when the task is not queued; the list is saved only when something was
          // removed.
          if (taskQueue.contains(task)) {
              result = taskQueue.remove(task);
              saveTaskList();
          }
        }
        return result;
    }

}
