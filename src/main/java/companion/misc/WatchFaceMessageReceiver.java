/*
 * Handles messages that MessageDispatcher routes here, picking a branch by the event path and
 * decoding the payload as UTF-8 through readMessageBody. Each branch parses the body and writes
 * the result into the WatchFacesDataSetting singleton; four of the branches then announce the
 * change with a broadcast. The depth-DIY branch looks up the WatchFaceStyle registered under the
 * payload's face name and uses its flags to decide which settings to store. An exception inside a
 * branch's try is printed and swallowed, which skips the rest of that branch, including its
 * broadcast.
 */
package companion.misc;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.R;
import com.torsazo.companion.WatchFacesDataSetting;
import com.torsazo.companion.bean.WatchFaceDepthDiyData;
import com.torsazo.companion.bean.WatchFaceMessage;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

public class WatchFaceMessageReceiver implements MessageTargetReceiver {

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        String path = messageContext.getMessageEvent().getPath();
        Context context = messageContext.getContext();
        if (path.equals("/watchface/send_current_watch")) {
            String messageBodyStr = readMessageBody(messageContext);
            try {
                WatchFaceMessage message = JsonUtils.fromJson(messageBodyStr, WatchFaceMessage.class);
                // Stores the reported face name and tells local listeners; a message without a
                // name changes nothing and sends nothing.
                if (message.getMessage() != null) {
                    WatchFacesDataSetting.getInstance(context).setCurrentWFName(message.getMessage());
                    Intent intent = new Intent("action_current_watchface");
                    intent.putExtra("current_watchface_key", message.getMessage());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (path.equals("/watchface/digital_diy_rep")) {
            String messageBodyStr = readMessageBody(messageContext);
            try {
                WatchFaceMessage message = JsonUtils.fromJson(messageBodyStr, WatchFaceMessage.class);
                // A missing index leaves the stored value as it was, but the confirmation
                // broadcast below is still sent.
                if (message.getDiyBackgroundIndex() != null) {
                    WatchFacesDataSetting.getInstance(context).setDigitalWFIndex(message.getDiyBackgroundIndex());
                }
                Intent intent = new Intent("action_digital_update_ok");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (path.equals("/watchface/send_add_watch_package")) {
            String messageBodyStr = readMessageBody(messageContext);
            try {
                WatchFaceMessage message = JsonUtils.fromJson(messageBodyStr, WatchFaceMessage.class);
                if (!TextUtils.isEmpty(message.getMessage())) {
                    String faceInfo = null;
                    // When something is already stored, only the last colon-separated segment of
                    // the message goes into the broadcast, so "a/1:b/2" sends "b/2". When nothing
                    // is stored, the whole message is sent.
                    if (!TextUtils.isEmpty(WatchFacesDataSetting.getInstance(context).getThirdFacesInfo())) {
                        String[] split = message.getMessage().split(":");
                        faceInfo = split[split.length - 1];
                    } else {
                        faceInfo = message.getMessage();
                    }
                    // The full message replaces the stored value rather than being merged with it.
                    WatchFacesDataSetting.getInstance(context).setThirdFacesInfo(message.getMessage());
                    Intent i = new Intent();
                    i.setAction("com.torsazo.thirdwatchface.changed");
                    i.putExtra("third_watchface_info", faceInfo);
                    // Goes through Context.sendBroadcast, not LocalBroadcastManager, so receivers
                    // outside this process can get it.
                    context.sendBroadcast(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (path.equals("/watchface/send_remove_watch_package")) {
            String messageBodyStr = readMessageBody(messageContext);
            try {
                WatchFaceMessage watchFaceMessage = JsonUtils.fromJson(messageBodyStr, WatchFaceMessage.class);
                String thirdFacesinfo = WatchFacesDataSetting.getInstance(context).getThirdFacesInfo();
                if (!TextUtils.isEmpty(thirdFacesinfo)) {
                    // Stored entries look like package/rest and are joined by colons, while the
                    // message carries the package prefixed with package:. A single stored entry
                    // splits by slash into exactly two parts, and if its package matches, the
                    // whole value is cleared.
                    String[] strings = thirdFacesinfo.split("/");
                    if (strings.length == 2) {
                        if (("package:"+strings[0]).equals(watchFaceMessage.getPackageName())) {
                            WatchFacesDataSetting.getInstance(context).setThirdFacesInfo("");
                            return;
                        }
                    }
                    // Otherwise the list is rebuilt without the matching entries. For example,
                    // "p1/x:p2/y" splits by slash into three parts and skips the shortcut above;
                    // with package:p2 the loop keeps only p1/x. If nothing matches, the same list
                    // is written back.
                    String[] watchinfos = thirdFacesinfo.split(":");
                    StringBuilder storageStr = new StringBuilder();
                    for(int i=0;i< watchinfos.length;i++){
                        String[] split = watchinfos[i].split("/");
                        if (!(watchFaceMessage.getPackageName()).equals("package:"+split[0])) {
                            // Adds a colon only between kept entries.
                            if(storageStr.length() > 0){
                                storageStr.append(":");
                            }
                            storageStr.append(watchinfos[i]);
                        }
                    }

                    WatchFacesDataSetting.getInstance(context).setThirdFacesInfo(storageStr.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(path.equals("/watchface/depth_diy_data_for_wearwatchface")){
            try {
                String messageBody = readMessageBody(messageContext);
                // Parsed with fastjson directly rather than JsonUtils. Each numbered step saves
                // its value only when the style's flag allows it, except the day-date and
                // tick-color steps, which always save.
                WatchFaceDepthDiyData wfDepthDiyData = JSON.parseObject(messageBody,WatchFaceDepthDiyData.class);

                String faceName = wfDepthDiyData.faceName;
                Log.i(WatchfaceRegistry.TAG, "wfddd faceName:"+faceName);
                WatchFaceStyle wf = WatchfaceRegistry.getWatchface(faceName);

                // 1、是否显示日期星星
                boolean showDayDate = wfDepthDiyData.showDayDate;
                WatchFacesDataSetting.getInstance(context).setDepthDiyFaceShowDayDate(faceName,showDayDate);

                //2、背景图，背景图只能选一个
                //2.1、取默认的背景
                if(wf.getDefaultPic()){
                    // The dial step below may overwrite this index with -1 or with another value.
                    int defaultPicIndex = wfDepthDiyData.defaultPicIndex;
                    WatchFacesDataSetting.getInstance(context).setDepthDiyFaceDefaultPicIndex(faceName,defaultPicIndex);
                }

                //3、刻度颜色
                int kedu1Color = wfDepthDiyData.kedu1Color;
                int kedu2Color = wfDepthDiyData.kedu2Color;
                Log.i(WatchfaceRegistry.TAG, "saveData kedu1Color:"+kedu1Color+" kedu2Color:"+kedu2Color);
                WatchFacesDataSetting.getInstance(context).setDepthDiyFaceKedu1Color(faceName,kedu1Color);
                WatchFacesDataSetting.getInstance(context).setDepthDiyFaceKedu2Color(faceName,kedu2Color);

                //4、小刻度样式
                if(wf.getKeduStyle()){
                    int smallKeduStyle = wfDepthDiyData.keduStyle;
                    WatchFacesDataSetting.getInstance(context).setDepthDiyFaceKeduStyle(faceName,smallKeduStyle);
                }

                //5、指针颜色
                if(wf.getPointerColorIndex()){
                    int pointerColorIndex = wfDepthDiyData.pointerColorIndex;
                    WatchFacesDataSetting.getInstance(context).setDepthDiyFacePointerColorIndex(faceName,pointerColorIndex);
                }

                //6、指针样式
                if(wf.getPointerStyleIndex()){
                    int pointerStyleIndex = wfDepthDiyData.pointerStyleIndex;
                    WatchFacesDataSetting.getInstance(context).setDepthDiyFacePointerStyle(faceName,pointerStyleIndex);
                }

                //7、盘面
                if(wf.getDial()){
                    String dialName = wfDepthDiyData.dialName;
                    if(!TextUtils.isEmpty(dialName)){
                        // bg1 to bg3 hold recent dial names, newest first. With bg1=A and bg2=B, a
                        // new C gives bg1=C, bg2=A, bg3=B. A name equal to bg1, or to a non-empty
                        // bg2, leaves the list as it is.
                        String bg1 = WatchFacesDataSetting.getInstance(context).getDepthDiyFaceBg1(faceName);
                        String bg2 = WatchFacesDataSetting.getInstance(context).getDepthDiyFaceBg2(faceName);
                        if(TextUtils.isEmpty(bg1)){
                            WatchFacesDataSetting.getInstance(context).setDepthDiyFaceBg1(faceName,dialName);
                        }else{
                            if(!bg1.equals(dialName)){
                                if(TextUtils.isEmpty(bg2)){
                                    WatchFacesDataSetting.getInstance(context).setDepthDiyFaceBg1(faceName,dialName);
                                    WatchFacesDataSetting.getInstance(context).setDepthDiyFaceBg2(faceName,bg1);
                                }else{
                                    if(!bg2.equals(dialName)){
                                        WatchFacesDataSetting.getInstance(context).setDepthDiyFaceBg1(faceName,dialName);
                                        WatchFacesDataSetting.getInstance(context).setDepthDiyFaceBg2(faceName,bg1);
                                        WatchFacesDataSetting.getInstance(context).setDepthDiyFaceBg3(faceName,bg2);
                                    }
                                }
                            }
                        }

                        // savePic skips the write when a file of that name already exists, so
                        // resending a known dial name keeps the first picture. -1 is then stored
                        // in place of a built-in background index.
                        byte[] bm = wfDepthDiyData.dialDrawable;
                        WatchFaceUtils.savePic(messageContext.getContext(), dialName,bm);
                        WatchFacesDataSetting.getInstance(context).setDepthDiyWatchFaceBg(faceName,dialName);
                        WatchFacesDataSetting.getInstance(context).setDepthDiyFaceDefaultPicIndex(faceName,-1);
                    }else{
                        // Without a dial name, a default index other than -1 clears the custom
                        // background name and stores the index, provided the style lists at least
                        // one background drawable.
                        int defaultPicIndex = wfDepthDiyData.defaultPicIndex;
                        if(defaultPicIndex != -1){
                            if(wf.getBackgroundDrawables().length > 0){
                                WatchFacesDataSetting.getInstance(context).setDepthDiyWatchFaceBg(faceName,"");
                                WatchFacesDataSetting.getInstance(context).setDepthDiyFaceDefaultPicIndex(faceName,defaultPicIndex);
                            }
                        }
                    }
                }

                //8、第二颜色
                if (wf.getSecondColor()) {
                    int secondColor = wfDepthDiyData.secondColor;
                    WatchFacesDataSetting.getInstance(context).setDepthDiyFaceSecondColor(faceName,secondColor);
                }

                //9、显示日期
                if (wf.getShowDate()) {
                }

                //10、第二指针，中心原颜色
                if(wf.getHasHands()){
                }

                // Sent only when no step above threw, so listeners hear of the update after every
                // setting is written.
                Intent intent = new Intent("action_depth_diy_update_ok");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }else if ("/watchface/timezone_cofiguration".equals(path)) {
                String messageBodyStr = readMessageBody(messageContext);
                // A non-empty body is stored as received. An empty or undecodable body stores
                // nothing and shows the update_success toast instead.
                if (!TextUtils.isEmpty(messageBodyStr)) {
                    WatchFacesDataSetting.getInstance(context).setMultipletimeZoneData(messageBodyStr);
                } else {
                    Toast.makeText(context, R.string.update_success, Toast.LENGTH_SHORT).show();
                }
        } else if ("/watchface/timezone2_cofiguration".equals(path)) {
            String meg = readMessageBody(messageContext);
                // Same handling as the first time-zone path, but written to the second time-zone
                // slot.
                if (!TextUtils.isEmpty(meg)) {
                    WatchFacesDataSetting.getInstance(context).setMultipleTimeZone2Data(meg);
                } else {
                    Toast.makeText(context, R.string.update_success, Toast.LENGTH_SHORT).show();
                }
            }
    }



    /**
     * Returns null when the bytes cannot become a string; a null data array makes the String
     * constructor throw, and that exception is swallowed here.
     */
    private String readMessageBody(MessageDispatcher.MessageContext context) {
        byte[] messageData = context.getMessageEvent().getData();
        String messageBodyStr = null;
        try {
            messageBodyStr = new String(messageData, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageBodyStr;
    }
}
