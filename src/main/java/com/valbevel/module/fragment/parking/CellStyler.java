/*
 * Sizes the three views of a floor-list cell. Each view is matched by its ID, and fixed values are
 * passed to ToolUtils' scaled setters. FloorListAdapter applies it once to each newly inflated
 * cell.
 */
package com.valbevel.module.fragment.parking;

import android.content.Context;
import android.view.View;

import com.valbevel.module.R;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;

public class CellStyler {

    // --[日志工具集] ------------------------------
    private FileLogger logger = new FileLogger();

    // --[当前Context] ------------------------------
    private Context context;

    public CellStyler(Context context) {
        // 初始化Context与日志设置
        this.context = context;
        logger.debugEnabled = AppConfig.isDebugModel();
    }

    // 根据传入的View的ID进行分发设置
    public void applyCellStyles(View view) {
        // Dispatch is by ID alone, so a view with any other ID is left unchanged and one instance
        // can be handed every view of a cell.
        int id = view.getId();
        if (id == R.id.NFSF_BaseAdapterCell_RL_Frame_LL) {
            styleFrame(view);
        }
        else if (id == R.id.NFSF_BaseAdapterCell_LL_Floor_TV) {
            styleFloorText(view);
        }
        else if (id == R.id.NFSF_BaseAdapterCell_LL_Count_TV) {
            styleCountText(view);
        }
    }

    /**
     * 方形框的显示大小设置
     * */
    private void styleFrame(View view) {
        ToolUtils.setHeightScaled(132, view);
        ToolUtils.setWidthScaled(306, view);
    }

    /**
     * 层Text的显示大小设置
     * */
    private void styleFloorText(View view) {
        ToolUtils.setWidthScaled(90, view);
        ToolUtils.setTextSizeScaled(42, view);
    }

    /**
     * 数量Text的显示大小设置
     * */
    private void styleCountText(View view) {
        // The count text keeps its layout width; only its text size is scaled.
        ToolUtils.setTextSizeScaled(78, view);
    }

}
