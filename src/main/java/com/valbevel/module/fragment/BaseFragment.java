/*
 * Logs every lifecycle callback of a fragment twice, once through FileLogger.info and once through
 * writeLogFile at the LogLevel.I level, after the framework method has run. Subclasses that call
 * super inherit these entries on top of their own logging.
 */
package com.valbevel.module.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.valbevel.tools.FileLogger;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.enums.LogLevel;

import java.util.List;

public class BaseFragment extends Fragment {

    protected FileLogger logger = new FileLogger();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on each creation, so the logger's debug output follows AppConfig's setting at that
        // moment.
        logger.debugEnabled = AppConfig.isDebugModel();
        logger.info("BaseFragment","onCreate");
        logger.writeLogFile(LogLevel.I.getVal(),"BaseFragment onCreate");
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.info("BaseFragment","onResume");
        logger.writeLogFile(LogLevel.I.getVal(),"BaseFragment onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        logger.info("BaseFragment","onPause");
        logger.writeLogFile(LogLevel.I.getVal(),"BaseFragment onPause");
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.info("BaseFragment","onStart");
        logger.writeLogFile(LogLevel.I.getVal(),"BaseFragment onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        logger.info("BaseFragment","onStop");
        logger.writeLogFile(LogLevel.I.getVal(),"BaseFragment onStop");
    }

    @Override
    public void onDestroy() {
        // The entry carries the tag of the first fragment the manager lists, which need not be
        // this one. Nothing is written when that list is null or empty. Logging happens before
        // super.onDestroy.
        List<Fragment> fragments = getFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            logger.writeLogFile(LogLevel.I.getVal(), getFragmentManager().getFragments().get(0).getTag() + " onDestroy");
        }
        super.onDestroy();
    }

}
