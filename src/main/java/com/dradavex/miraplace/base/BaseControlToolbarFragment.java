/*
 * Fragment base that sets up the host activity's toolbar when its view is created. Subclasses
 * override small hooks for the title, left and right buttons, right text, click handlers and
 * background, and duringCreateView pushes each value to the activity. Each update helper acts only
 * when the host is a BaseToolbarActivity, so in any other host, or while detached, the calls do
 * nothing. The defaults give a back button that calls the activity's onBackPressed, no right
 * button or right text, and a fixed background.
 */
package com.dradavex.miraplace.base;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dradavex.miraplace.R;

abstract public class BaseControlToolbarFragment extends BaseFragment {
    protected static String TAG = "BaseControlToolbarFragment";


    /**
     * Default left action, run from the toolbar's left button; does nothing while the fragment is
     * detached.
     */
    protected void leftButtonClick() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    protected void rightButtonClick() {
    }

    protected void rightTextClick() {
    }

    /**
     * A return of 0 hides the right button; any other value is used as its resource.
     */
    protected int rightButtonRes() {
        return 0;
    }

    /**
     * Returning null hides the right text.
     */
    protected  String rightText(){
         return null;
    }

    protected  int rightTextColorRes(){
        return 0;
    }





    /**傳0的話不顯示*/
    protected int leftButtonRes(){return R.drawable.btn_back;}

    protected  int backgroundDrawable(){
       return R.drawable.bg_1;
    }

    public static BaseControlToolbarFragment newInstance(Bundle args) {

        BaseControlToolbarFragment baseControlToolbarFragment = (BaseControlToolbarFragment) new Fragment();

        if (args != null) {
            baseControlToolbarFragment.setArguments(args);
        } else {
            baseControlToolbarFragment.setArguments(new Bundle());
        }
        return baseControlToolbarFragment;
    }

    @Override
    protected void duringCreateView(View view, Bundle savedInstanceState) {
        // The logo is hidden and the badge cleared on every view creation, so values left by an
        // earlier screen are overwritten.
        toggleToolbarLogo(false);
        updateToolbarLeftButton(leftButtonRes() != 0, leftButtonRes(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftButtonClick();
            }
        });
        updateToolbarRightBadge(false, 0);
        updateToolbarRightButton(rightButtonRes() != 0, rightButtonRes(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightButtonClick();
            }
        });
        String toolbarTitle = toolbarTitle();
        updateToolbarTitle(toolbarTitle);

        // rightText is read twice, once for visibility and once for the text, so an override
        // should return the same value on each call.
        updateToolbarRightText(rightText() != null, rightText(), rightTextColorRes(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightTextClick();
            }
        });


        updateBackgroundImage(backgroundDrawable());



    }

    protected abstract String toolbarTitle();

    /**
     * Searches only this fragment's own view; returns null before the view is created or after it
     * is destroyed.
     */
    public View findViewById(int id) {
        if (getView() != null) {
            return getView().findViewById(id);
        }
        return null;
    }

    protected void toggleToolbarLogo(boolean isShow) {
        if (getActivity() != null && getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).updateHeaderLogo(isShow);
        }
    }

    protected void updateToolbarTitle(String title) {
        if (getActivity() != null && getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).updateToolbarTitle(title);
        }
    }

    protected void updateToolbarLeftButton(boolean isShow, int right_btn_res, View.OnClickListener onClickListener) {
        if (getActivity() != null && getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).updateLeftButton(isShow, right_btn_res, onClickListener);
        }
    }

    protected void updateToolbarRightText(boolean isShow, String text,int color, View.OnClickListener onClickListener) {
        if (getActivity() != null && getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).updateRightText(isShow, text, color,onClickListener);
        }
    }





    protected void updateToolbarRightButton(boolean isShow, int right_btn_res, View.OnClickListener onClickListener) {
        if (getActivity() != null && getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).updateRightButton(isShow, right_btn_res, onClickListener);
        }
    }

    /**
     * The count goes along with the visibility flag; duringCreateView passes false and 0.
     */
    protected void updateToolbarRightBadge(boolean isShow, int right_badge_count) {
        if (getActivity() != null && getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).updateBadgeCount(isShow, right_badge_count);
        }
    }





    protected void updateBackgroundImage(int backgoundRes) {
        if (getActivity() != null && getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).updateBackgroundImage(backgoundRes);
        }
    }


}
