/*
 * Loads deploy.properties from the class path into one static Properties object when the class
 * initializes, and serves typed lookups from it. Each getter returns a fixed fallback for a null
 * key or for an absent or unparsable value: the empty string, -1 or false.
 */
package com.valbevel.utils;

import com.valbevel.tools.FileLogger;

import java.io.InputStream;
import java.util.Properties;

/**
 * 資源檔讀取工具
 */
public class PropertyConfig {
    private static String TAG = "Project";

    private static FileLogger logger = new FileLogger();

    /**
     * 属性实例
     */
    private static Properties properties = new Properties();        // 主要属性实例，所有数据都可以从该实例中读取
    private static String configFileName = "deploy.properties";             // 默认加载的配置文件名称
    /**
     * Starts true and nothing in this class sets it false. The reload branches in the getters
     * therefore don't run, and every lookup uses what the static block loaded.
     */
    private static boolean loaded = true;

    /**
     * 静态初始化块
     */
    static {
        logger.debugEnabled = AppConfig.isDebugModel();
        init();
    }

    public static void init() {
        logger.info(TAG, "...OK");
        loadProperties();
    }

    private static boolean loadProperties() {
        try {
            ClassLoader loader = PropertyConfig.class.getClassLoader();
            // If the file is absent the stream is null and Properties.load throws. The catch below
            // logs the error and leaves properties empty, so every getter falls back to its
            // default.
            try (InputStream in = loader.getResourceAsStream(configFileName)) {
                properties.load(in);
            }
            logger.info(TAG, "Read config file OK");
            return true;
        } catch (Exception e) {
            logger.info(TAG, "Load config file Err:" + configFileName + " MES:" + e.toString());
            return false;
        }
    }

    public static String getString(String key) {
        // 返回空字符串
        String result = "";

        // 检查参数
        if (key == null) {
            return result;
        }

        // 检查是否需要加载属性文件
        if (!loaded) {
            loadProperties();
        }

        // 从属性实例中获取属性值
        result = properties.getProperty(key, "");
        return result;
    }

    public static String getStringWithReplace(String key, String replaceStr) {
        // 返回空字符串
        String result = "";

        // 检查参数
        if (key == null) {
            return result;
        }

        // 检查是否需要加载属性文件
        if (!loaded) {
            loadProperties();
        }

        // 从属性实例中获取属性值
        result = properties.getProperty(key, "");
        // Replaces every occurrence of the placeholder text stored under param.replace.key. For
        // example, with placeholder {cube} and value a/{cube}/b, replaceStr 7 gives a/7/b.
        String resultReplace = result.replace(getString("param.replace.key"), replaceStr);
        return resultReplace;
    }

    public static int getInt(String key) {
        // 返回无效值
        int result = -1;

        // 检查参数
        if (key == null) {
            return -1;
        }

        // 检查是否需要加载属性文件
        if (!loaded) {
            loadProperties();
        }

        // 从属性实例中获取属性值
        try {
            // A missing key passes null to parseInt, which throws NumberFormatException just as
            // non-numeric text does. Both cases leave -1.
            result = Integer.parseInt(properties.getProperty(key));
        } catch (NumberFormatException e) {
        }
        return result;
    }

    public static Boolean getBoolean(String key) {
        // 返回无效值
        boolean result = false;

        // 检查参数
        if (key == null) {
            return false;
        }

        // 检查是否需要加载属性文件
        if (!loaded) {
            loadProperties();
        }

        // 从属性实例中获取属性值
        try {
            // Boolean.valueOf yields true only for the text true in any letter case. Null or any
            // other text gives false.
            result = Boolean.valueOf(properties.getProperty(key));
        } catch (NumberFormatException e) {
        }
        return result;
    }
}
