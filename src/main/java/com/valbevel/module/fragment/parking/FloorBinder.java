/*
 * Binds one FloorStatus at a time to a floor label and a count label. setFloor stores the floor,
 * then updateViews enables or disables both labels and fills them in. A single binder is reused
 * across rows, so each updateViews call shows whichever floor was set last.
 */
package com.valbevel.module.fragment.parking;

import android.content.Context;
import android.widget.TextView;

import com.valbevel.tools.FileLogger;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.enums.YesNo;
import com.valbevel.utils.model.FloorStatus;

public class FloorBinder {

    // --[日志工具集] ------------------------------
    private FileLogger logger = new FileLogger();

    // --[当前层的对象] ------------------------------
    private FloorStatus floor;

    // --[当前Context] ------------------------------
    private Context context;

    /**
     * 初始化输入当前Context
     * */
    public FloorBinder(Context context) {
        logger.debugEnabled = AppConfig.isDebugModel();
        this.context = context;
    }

    /**
     * 设置当前要显示的层对象
     * */
    public void setFloor(FloorStatus floor) {
        this.floor = floor;
    }

    /**
     * 根据是否为当前层以及剩余数量绑定view样式与数据
     * */
    public void updateViews(TextView floorText, TextView countText) {
        // setFloor must have been called first. Both labels are enabled only when the
        // current-floor flag equals YesNo.YES's first format. A negative available count such as
        // -1 shows as "---", while 12 shows as "12".
        if (floor.getCurrentFloor().equals(YesNo.YES.getFormat1())) {
            // 如果是当前层，设置为可用
            floorText.setEnabled(true);
            countText.setEnabled(true);
        }
        else {
            // 如果不是当前层，设置为不可用
            floorText.setEnabled(false);
            countText.setEnabled(false);
        }
        // 将层位信息输入到样式数据中
        floorText.setText(floor.getFloor());
        // 将剩余停车数量信息输入到样式数据
        countText.setText(floor.getAvailableCount() < 0 ? "---" : floor.getAvailableCount().toString());
    }

}
