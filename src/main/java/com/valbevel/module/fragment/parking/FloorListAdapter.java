/*
 * Feeds floor statuses loaded from FloorStatusDao to a list view, one cell per floor. getView
 * inflates a cell only when no recycled view is offered, styles it once with CellStyler and caches
 * its three child views in a ViewHolder tag. Every call, new or recycled, then points the shared
 * FloorBinder at that row's floor and writes its values. refresh reloads from the DAO and notifies
 * observers so the list redraws.
 */
package com.valbevel.module.fragment.parking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbevel.module.R;
import com.valbevel.tools.FileLogger;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.database.FloorStatusDao;
import com.valbevel.utils.model.FloorStatus;

import java.util.ArrayList;
import java.util.List;

public class FloorListAdapter extends BaseAdapter{

    // --[日志工具集] ------------------------------
    private FileLogger logger = new FileLogger();

    // --[当前Context] ------------------------------
    private Context context;

    // --[层 对象集合] ------------------------------
    private List<FloorStatus> floors = new ArrayList<>();

    // --[View.s] ------------------------------
    private CellStyler cellStyler;
    /**
     * Created on the first inflated cell and then shared by every row, so each row sets its floor
     * immediately before binding. Binding without that step would show the previous row's floor.
     */
    private FloorBinder floorBinder;


    /**
     * 初始化并进行数据加载
     * */
    public FloorListAdapter(Context context) {
        logger.debugEnabled = AppConfig.isDebugModel();
        this.context = context;
        loadFloors();
    }

    /**
     * 进行层的数据加载
     * */
    private void loadFloors() {
        floors.clear();
        // The list is replaced by whatever the DAO returns, so getCount and getFloorItem reflect
        // the latest load.
        floors = new FloorStatusDao(context).getAll();
    }

    /**
     * 获取层对象集合的size
     * */
    @Override
    public int getCount() {
        return floors.size();
    }

    /**
     * 获取某一个序号的层的对象
     * */
    public FloorStatus getFloorItem(int position) {
        return floors.get(position);
    }

    /**
     * 实例化Item的显示和样式设置
     * */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        // Styling runs only on this branch. A recycled view keeps the sizes it got when first
        // inflated, and only its values are rebound.
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.valbevel_basedapter_navergation_floor_status_cell, null);
            // 内部View初始化
            holder.frameLayout = (LinearLayout) view.findViewById(R.id.NFSF_BaseAdapterCell_RL_Frame_LL);
            holder.floorText = (TextView) view.findViewById(R.id.NFSF_BaseAdapterCell_LL_Floor_TV);
            holder.countText = (TextView) view.findViewById(R.id.NFSF_BaseAdapterCell_LL_Count_TV);
            view.setTag(holder);

            // 样式初始化
            cellStyler = new CellStyler(context);
            // 绑定View样式与数据
            bindCellStyles(holder);

            if (floorBinder == null) {
                floorBinder = new FloorBinder(context);
            }

        }
        else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        // 获取当前要进行实例化的层
        floorBinder.setFloor(getFloorItem(position));
        // 绑定View与数据
        bindCellValues(holder);

        return view;
    }

    /**
     * 进行层显示对象的样式设置
     * */
    private void bindCellStyles(ViewHolder holder) {
        cellStyler.applyCellStyles(holder.frameLayout);
        cellStyler.applyCellStyles(holder.floorText);
        cellStyler.applyCellStyles(holder.countText);
    }

    // 绑定View与数据
    private void bindCellValues(ViewHolder holder) {
        floorBinder.updateViews(holder.floorText, holder.countText);
    }


    /**
     * 重新加载Item的数据
     * */
    public void refresh() {
        loadFloors();
        // Without this notification the list keeps showing the old rows even though getCount
        // already returns the new size.
        notifyDataSetChanged();
    }

    class ViewHolder {
        public LinearLayout frameLayout; // 方形框
        public TextView floorText; // 层Text
        public TextView countText; // 剩余车位数Text
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the item ID, so an ID follows the position, not the floor,
        // across a refresh.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return getFloorItem(position);
    }

}
