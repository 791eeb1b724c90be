/*
 * Collects shared constants as interface fields, which Java makes public, static and final. They
 * cover storage paths and folder names, result and judge-mode codes with their Chinese display
 * labels, channel and device-model identifiers, and keys for the settings text file. They also
 * hold detection method and fitting algorithm codes, each paired with a label.
 */
package com.veltavio.fastcheck.config;

public interface DT {

    /***************************************************************************************** changeble*/
    /* path */
    String DB_PATH = "/data/data/com.veltavio.xinwang/databases/";
    String DB_NAME="FsDetect.sqlite";
    String FILE_PATH="/data/data/com.veltavio.xinwang/files/";

    String DWIN_USB1_PATH="/storage/udisk1/disk-1/";
    String QZ_USB1_PATH="/mnt/usb_storage/";

    String APP_FOLDER = "/FSD/";
    /**
     * Built by concatenation, so this is "/FSD/EXPORT/"; the other folders built from APP_FOLDER
     * likewise have a leading and trailing slash.
     */
    String APP_FOLDER_EXPORT = APP_FOLDER+ "EXPORT/";
    /**
     * Unlike the folders built from APP_FOLDER, this one has no leading or trailing slash, so a
     * caller joining it to a root must add the separators.
     */
    String APP_FOLDER_BACKUP = "FSD/BACKUP";
    String APP_FOLDER_SPEC  = APP_FOLDER +"SPEC/";
    String APP_FOLDER_IMAGE = APP_FOLDER +"IMAGE/";

    String APP_FOLDER_BACKUP_A = APP_FOLDER+"BACKUP_A/";
    String APP_FOLDER_BACKUP_M = APP_FOLDER+"BACKUP_M/";
    String APP_FOLDER_TEMP = APP_FOLDER+"TEMP/";
    String APP_FOLDER_VEDIO = APP_FOLDER+"VEDIO/";
    String APP_FOLDER_PUBLIC = "FSD_PUBLIC";

    String DEFAULT_CONFIG_NAME = "config.json";
    
    /*************************************************************************************** changeable*/
    
    int RESULT_DX_GOOD = 1;
    /**
     * The codes do not follow listing order: good is 1, bad is 0 and doubt is 2, so a stored 0
     * means bad.
     */
    int RESULT_DX_BAD = 0;
    int RESULT_DX_DOUBT = 2;

    String RESULT_DX_GOOD_ZH_DFT = "合格";
    String RESULT_DX_BAD_ZH_DFT = "不合格";
    String RESULT_DX_DOUBT_ZH_DFT = "疑似";

    int JUDGE_MODE_LT = 0;
    int JUDGE_MODE_GT = 1;

    /**
     * The labels read "qualified when below the limit" and "qualified when above the limit",
     * matching JUDGE_MODE_LT and JUDGE_MODE_GT.
     */
    String JUDGE_MODE_LT_ZH = "小于限值为合格";
    String JUDGE_MODE_GT_ZH = "大于限值为合格";
    
    /**
     * These are the values Config.ratioMode is expected to hold; FnConfig's default of 0 means
     * ALL.
     */
    int RATIO_MODE_ALL=0;
    int RATIO_MODE_EACH=1;
    
    /* common-conf*/
    int CHANNEL_UNSET = -1;
    int CHANNEL_REF = 0;
    int CHANNEL_SAMPLE = 1;


    /*common-set*/
    String ANDROID_DEVICE_MODEL_QZ = "qz";
    String ANDROID_DEVICE_MODEL_DWIN = "dwin";


    int DETECT_METHOD_CODE_ZD=0;
    int DETECT_METHOD_CODE_MYZL=1;
    int DETECT_METHOD_CODE_DD=2;

    /**
     * set.txt
     */
    String VICT_SET_FOLDER="VICT_SET/";
    String VICT_SET_FILENAME="veltavio_set.txt";
    String VICT_SET_KEY_INSNAME = "INSNAME";// key in soft set.txt
    String VICT_SET_KEY_INSTYPE = "INSTYPE";// key in soft set.txt
    String VICT_SET_KEY_ANDROID_DEVICE = "ANDROID_DEVICE";// key in soft set.txt
    String VICT_SET_KEY_LAUNCH_WITH_OS = "LAUNCH_WITH_OS";// key in soft set.txt
    String VICT_SET_KEY_WAVELENGTH = "WAVELENGTH";// key in soft set.txt
    String VICT_SET_KEY_SCREENPADDING="SCREENPADDING";
    String VICT_SET_KEY_UPLOADCUSTOM="UPLOADCUSTOM";

    /* agl */
    int METHOD_ZD = 0;// 0-zhong dian fa
    int METHOD_MYZL = 1;// 1-mei yi zhi lv
    int METHOD_DD = 2;// 2-di ding fa

    String METHOD_ZD_ZH = "终点法";// 0-zhong dian fa
    String METHOD_MYZL_ZH = "酶抑制率法";// 1-mei yi zhi lv
    String METHOD_DD_ZH = "滴定法";// 2-di ding fa

    String COP_LOGO_FILENAME="cop_logo.png";// company logo

    String VICT_IMPORT_XLSNAME="ratio.xls";

    /**
     * exconstant agl
     */
    int AGLORIGHM_DDDB = 0;
    /**
     * Codes 0 to 6 pair one-to-one with the _ZH labels below; for example, 6 goes with power
     * regression.
     */
    int AGLORIGHM_ZXHG = 1;
    int AGLORIGHM_XXHG = 2;// xian xing hui gui
    int AGLORIGHM_DSHG = 3;
    int AGLORIGHM_SDSHG = 4;
    int AGLORIGHM_ZSHG = 5;
    int AGLORIGHM_MHG = 6;

    String AGLORIGHM_DDDB_ZH = "单点定标";
    String AGLORIGHM_ZXHG_ZH = "多点定标（折线回归）";
    String AGLORIGHM_XXHG_ZH = "线性回归";// xian xing hui gui
    String AGLORIGHM_DSHG_ZH = "对数回归";
    String AGLORIGHM_SDSHG_ZH = "双对数回归";
    String AGLORIGHM_ZSHG_ZH = "指数回归";
    String AGLORIGHM_MHG_ZH = "幂回归";
}
