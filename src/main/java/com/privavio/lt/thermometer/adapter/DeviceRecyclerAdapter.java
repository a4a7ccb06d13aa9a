/*
 * Binds a list of MyBleDevice entries to rows showing each device's remark name and whether
 * BleManager currently reports it connected. The list is kept by reference, so the caller changes
 * it and then notifies the adapter. Connection state is read fresh on every bind. Row and edit
 * taps are forwarded to the public listener fields, which may be left null.
 */
package com.privavio.lt.thermometer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.privavio.lt.thermometer.R;
import com.privavio.lt.thermometer.entity.MyBleDevice;

import java.util.List;

public class DeviceRecyclerAdapter extends RecyclerView.Adapter<DeviceRecyclerAdapter.ViewHolder> {

    private final LayoutInflater mLayoutInflater;
    private final List<MyBleDevice> mBleDeviceList;
    public OnItemClickListener mOnItemClickListener;
    public OnEditClickListener mOnEditClickListener;

    public DeviceRecyclerAdapter(Context context, List<MyBleDevice> bleDeviceList) {
        mLayoutInflater = LayoutInflater.from(context);
        mBleDeviceList = bleDeviceList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_recycler_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MyBleDevice myBleDevice = mBleDeviceList.get(position);
        // Connection is checked per bind, so a device that disconnects keeps its old look until
        // its row is rebound.
        if (BleManager.getInstance().isConnected(myBleDevice.getBleDevice())) {
            // 设备已连接，显示钩子和编辑布局
            holder.ivEdit.setVisibility(View.VISIBLE);
            holder.ivHook.setVisibility(View.VISIBLE);
            holder.tvDisconnect.setVisibility(View.GONE);
        } else {
            // 设备已断开，不显示钩子和编辑布局，显示“已断开连接”
            holder.ivEdit.setVisibility(View.GONE);
            holder.ivHook.setVisibility(View.GONE);
            holder.tvDisconnect.setVisibility(View.VISIBLE);
        }
        holder.tvDeviceName.setText(myBleDevice.getRemarkName());

        // Reports the position this row was bound at.
        holder.itemView.setOnClickListener((v) -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(position);
            }
        });

        // The edit icon is visible only on connected rows, and its tap passes no position.
        holder.ivEdit.setOnClickListener((v) -> {
            if (mOnEditClickListener != null) {
                mOnEditClickListener.onEditClick();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mBleDeviceList.size();
    }

    /**
     * Looks up the four row views once per inflated row, so binding does not search the view
     * hierarchy again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvDeviceName;
        public ImageView ivEdit;
        public ImageView ivHook;
        public TextView tvDisconnect;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDeviceName = itemView.findViewById(R.id.tvDeviceName);
            ivEdit = itemView.findViewById(R.id.ivEdit);
            ivHook = itemView.findViewById(R.id.ivHook);
            tvDisconnect = itemView.findViewById(R.id.tvDisconnect);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnEditClickListener {
        void onEditClick();
    }
}
