/*
 * Sizes and localizes the navigation screen's views. applyViewSetup matches a view's ID and calls
 * one setter, which passes fixed values to ToolUtils' scaled setters. For text and images, the
 * setter also picks content in the language stored in PreferencesDao. The title is chosen from
 * stored data: a parking record first, then entry-reservation data, otherwise a generic title.
 * Views with unmatched IDs are left as they are.
 */
package com.valbevel.module.fragment.parking;

import android.content.Context;
import android.os.LocaleList;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valbevel.module.R;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.FloorLevel;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.MapMode;
import com.valbevel.utils.enums.ModeCode;
import com.valbevel.utils.model.CarRecord;
import com.valbevel.utils.model.ReserveInfo;

/**
 * 导航的View样式设置
 */

public class ViewSetting {

    // --[日志工具集] ------------------------------
    private FileLogger logger = new FileLogger();

    // --[当前Context] ------------------------------
    private Context context;

    // --[存储接口] ------------------------------
    private PreferencesDao localStore;

    // --[screen orientation] ------------------------------
    private int orientation = 0;


    /**
     * orientation is stored here, but the view setup below reads only locale and stored preference
     * data.
     */
    public ViewSetting(Context context, int orientation) {
        this.context = context;
        logger.debugEnabled = AppConfig.isDebugModel();

        this.orientation = orientation;
        localStore = new PreferencesDao(context);
    }

    public void applyViewSetup(View view) {
        // IDs are compared in turn, so at most one setter runs per call. The view must be of the
        // type that setter casts to, such as TextView for the title or ImageView for the loading
        // image.
        int id = view.getId();
        //  ActionBar
        if (id == R.id.AB_Title_TV) {
            setTitleText(view);
        }
        else if (id == R.id.AB_Back_Btn) {
            setBackButton(view);
        }
        else if (id == R.id.AB_SpaceEnter_TV) {
            setEnterButton(view);
        }
        //  Floor
        else if (id == R.id.NF_RL_LL_RL_Loading_IV) {
            setLoadingImage(view);
        }
        else if (id == R.id.NF_RL_LL_RL_Spaces_LV) {
            setSpacesList(view);
        }
        //  Ringing
        else if (id == R.id.NF_RL_RL_LL_Ringing_TV) {
            setRingingText(view);
        }
        else if (id == R.id.NF_RL_RL_LL_Ringing_IV) {
            setCoachMarks(view);
        }
        else if (id == R.id.NF_RL_RL_LL_KnowFrame_RL) {
            setKnowFrame(view);
        }
        else if (id == R.id.NF_RL_RL_LL_RL_Know_TV) {
            setKnowText(view);
        }
    }

    private void setTitleText(View view) {
        // Every configured locale is logged to both the debug log and the log file. The stored
        // language, not these locales, decides the title text.
        LocaleList localeList = context.getResources().getConfiguration().getLocales();
        for (int loop = 0; loop < localeList.size(); loop++) {
            logger.info("NavergationViewSetting", "抬頭語系:" + localeList.get(loop).getLanguage() + "-" + localeList.get(loop).getCountry());
            logger.writeLogFile(LogLevel.I.getVal(), "抬頭語系:" + localeList.get(loop).getLanguage() + "-" + localeList.get(loop).getCountry());
        }
        Gson gson = new Gson();
        // View样式与Locale设置
        ToolUtils.setTextSizeScaled(57, view);
        // Size and margin are applied before any branch, so the title looks the same whichever
        // text is chosen.
        ToolUtils.setMarginLeftScaled(48, view);
        // 数据处理方式
        PreferencesDao localStore=new PreferencesDao(context);
        // 获取停车记录数据，用于显示楼层、区域
        CarRecord carRecord = null;
        // Space tracking is stored as CarRecord JSON. It is parsed only when the stored string is
        // non-empty; otherwise carRecord stays null and control goes to the reservation branch.
        String carRecordStr = localStore.getSpaceTracking();
        if(!carRecordStr.equals("")){
            carRecord = gson.fromJson(carRecordStr, CarRecord.class);
        }
        if(carRecord != null) {
            // 判断目前停车的形态，分为停在车位上和是车道上
            if(carRecord.getParking_type().equals(ModeCode.P.getVal())){
                // Leading zeros are stripped one at a time while the name is longer than four
                // characters. For example, "000012" becomes "00012", then "0012", and stops at
                // length 4; "0123" is left unchanged.
                String space_name = carRecord.getSpace_name();
                // 剔除开头的 0，直到长度不超过 4
                while (space_name != null && space_name.indexOf("0") == 0 && space_name.length() > 4) {
                    space_name = space_name.substring(1, space_name.length());
                }
                ((TextView) view).setText(ToolUtils.getLocalizedStringFormat(
                        context,
                        localStore.getLanguage(),
                        R.string.valbevel_navergation_find_car_memo,
                        new Object[]{carRecord.getFloor(), space_name}));
            }else{
                // For any parking type other than P, the macro text is used when AppConfig is in
                // macro mode and the stored map model equals MACRO_MICRO; otherwise the lane text
                // is used. Both texts show only the floor.
                if(AppConfig.isMacroMode() && localStore.getMapModel() == MapMode.MACRO_MICRO.getVal()){
                    ((TextView) view).setText(ToolUtils.getLocalizedStringFormat(
                            context,
                            localStore.getLanguage(),
                            R.string.valbevel_navergation_find_car_macro,
                            new Object[]{carRecord.getFloor()}));
                }else{
                    ((TextView) view).setText(ToolUtils.getLocalizedStringFormat(
                            context,
                            localStore.getLanguage(),
                            R.string.valbevel_navergation_find_car_lane,
                            new Object[]{carRecord.getFloor()}));
                }
            }
        }else{
            // 没有停车记录时，根据入场预约数据显示楼层、区域
            String reserveStr = localStore.getEnterReserveData();
            // With no car record, a non-empty reservation string is parsed as ReserveInfo. If the
            // floor contains the FLOOR marker and leaves exactly "0" once the marker is removed,
            // the outdoor text is shown, which omits the floor and gives only the space name.
            if(!"".equals(reserveStr)) {
                ReserveInfo reserveInfo = gson.fromJson(reserveStr, ReserveInfo.class);
                //判断是否从室外导航过来
                if(reserveInfo.getFloor().contains(FloorLevel.FLOOR.getVal())&&
                        reserveInfo.getFloor().replace(FloorLevel.FLOOR.getVal(),"").equals("0")){
                    ((TextView) view).setText(ToolUtils.getLocalizedStringFormat(
                            context,
                            localStore.getLanguage(),
                            R.string.valbevel_navergation_outdoor_find_reserve,
                            new Object[]{reserveInfo.getSpace_name()}));
                }else{
                    ((TextView) view).setText(ToolUtils.getLocalizedStringFormat(
                            context,
                            localStore.getLanguage(),
                            R.string.valbevel_navergation_find_reserve,
                            new Object[]{reserveInfo.getFloor(), reserveInfo.getSpace_name()}));
                }
            }else {
                ((TextView) view).setText(ToolUtils.getLocalizedString(
                        context,
                        localStore.getLanguage(),
                        R.string.valbevel_navergation_space_title));
            }
        }
    }

    private void setBackButton(View view) {
        // The back button gets a left margin and one scaled size value.
        ToolUtils.setMarginLeftScaled(36, view);
        ToolUtils.setSizeScaled(72, view);
    }

    private void setEnterButton(View view) {
        // View样式与Locale设置
        ToolUtils.setMarginsScaled(12, 0, 24, 0, view);
        ToolUtils.setTextSizeScaled(48, view);
        ToolUtils.setHeightScaled(93, view);
        ToolUtils.setWidthScaled(360, view);
        ((TextView) view).setText(ToolUtils.getLocalizedString(
                context,
                localStore.getLanguage(),
                R.string.valbevel_navergation_space_enter_btn));
    }

    /**
     * The bitmap comes from resources localized to the stored language, and which image is used
     * depends on whether entry was reserved. The scaled size is applied afterwards in either case.
     */
    private void setLoadingImage(View view) {
        // 根据是否预约入场选择加载图片
        if (localStore.getIsReserveEnter()) {
            ((ImageView) view).setImageBitmap(ToolUtils.getBitmapFromResources(
                    ToolUtils.getLocalizedResources(context, localStore.getLanguage()), R.mipmap.valbevel_img_map_loading));
        }else{
            ((ImageView) view).setImageBitmap(ToolUtils.getBitmapFromResources(
                    ToolUtils.getLocalizedResources(context, localStore.getLanguage()), R.mipmap.valbevel_img_map_loading_mira_normal));
        }
        ToolUtils.setWidthScaled(630, view);
        ToolUtils.setHeightScaled(816, view);
    }

    /**
     * Only the height is set, using the same scaled value CellStyler gives each floor cell's
     * frame.
     */
    private void setSpacesList(View view) {
        ToolUtils.setHeightScaled(132, view);
    }

    private void setRingingText(View view) {
        // View样式与Locale设置
        ToolUtils.setMarginsScaled(72, 0, 72, 24, view);
        ToolUtils.setTextSizeScaled(54, view);
        ((TextView) view).setText(ToolUtils.getLocalizedString(
                context,
                localStore.getLanguage(),
                R.string.valbevel_navergation_ringing));
    }

    /**
     * Unlike the loading image, the coach-mark bitmap is loaded through the plain context, not
     * through resources localized to the stored language.
     */
    private void setCoachMarks(View view) {
        ToolUtils.setWidthScaled(624, view);
        ToolUtils.setHeightScaled(1056, view);
        ((ImageView) view).setImageBitmap(ToolUtils.getBitmap(
                context,
                R.mipmap.valbevel_img_indoor_navigation_coach_marks));
    }

    /**
     * Uses the same scaled width, 360, as the enter button.
     */
    private void setKnowFrame(View view) {
        ToolUtils.setMarginTopScaled(15, view);
        ToolUtils.setWidthScaled(360, view);
        ToolUtils.setHeightScaled(96, view);
    }

    /**
     * The text size matches the ringing text's 54, and the label comes from the stored language.
     */
    private void setKnowText(View view) {
        ToolUtils.setTextSizeScaled(54, view);
        ((TextView) view).setText(ToolUtils.getLocalizedString(
                context,
                localStore.getLanguage(),
                R.string.valbevel_i_know));
    }

}
