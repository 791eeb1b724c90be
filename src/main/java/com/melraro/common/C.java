/*
 * Holds the program's shared constants as static final fields and nothing else: small byte values
 * under the ROUT_ prefix, a long run of string keys whose text mostly repeats the field name,
 * string keys under the ACTION_ and EXTRA_ prefixes, and a few int values. There is no state or
 * behaviour, and other classes read these fields directly. Every value is a literal, so string
 * comparisons against them are exact and case-sensitive. Two fields with equal text cannot be told
 * apart by their value alone.
 */
package com.melraro.common;

/**
 * No constructor is declared, so Java supplies a public one, but no field belongs to an instance
 * and each is read through the class name. Each field is a compile-time constant, so javac copies
 * its value into every class that refers to it. After a value changes, every such class must be
 * recompiled or it keeps the old value.
 */
public class C {
	/**
	 * The ROUT_ values 3, 5, 12, 14 and 33 lie inside the signed byte range of -128 to 127, so
	 * they need no cast and keep their written numbers.
	 */
	public static final byte ROUT_CAS = 3;
	public static final byte ROUT_VTDU_Scheduler = 5;
	public static final byte ROUT_SP_EXS_Scheduler = 12;
	public static final byte ROUT_CSS_Scheduler = 14;
	
	public static final byte ROUT_GPSC = 33;
	
	/**
	 * 201 is above the byte maximum of 127, so the cast wraps it to 201 - 256 = -55. A byte
	 * compared with the int literal 201 is first widened to -55 and never matches, so compare it
	 * with ROUT_PU itself or mask it as (b & 0xFF) == 201. In a signed sort this value comes
	 * before every other ROUT_ value.
	 */
	public static final byte ROUT_PU = (byte)201;
	
	/**
	 * From here on most string constants hold text identical to their field name, for example CSU
	 * is "CSU". Renaming a field in code leaves its value unchanged, while editing the text
	 * changes what any equals() comparison will match.
	 */
	public static final String CSU = "CSU";
	public static final String Type="Type";
	public static final String FileSystem="FileSystem";
	public static final String Desc="Desc";
	public static final String Path="Path";
	public static final String IP="IP";
	public static final String Port="Port";
	public static final String Begin="Begin";
	public static final String Length="Length";
	public static final String Offset="Offset";
	public static final String End="End";
	public static final String DiskLetter="DiskLetter";
	public static final String VolumeLabel="VolumeLabel";
	public static final String DeviceID="DeviceID";
	public static final String Capacity="Capacity";
	public static final String UsableSpace="UsableSpace";
	public static final String ResType="ResType";
	public static final String ID="ID";
	public static final String Password="Password";
	
	
	//<ST>
	public static final String ST = "ST";
	//<ST><F>
	public static final String PUID="PUID";
	/**
	 * ProducerID and V_ProducerID further down hold different text, so an entry stored under one
	 * is not found by a lookup with the other. The same holds for every pair of fields that differ
	 * only by a prefix.
	 */
	public static final String ProducerID="ProducerID";
	public static final String Model="Model";
	public static final String HardwareVersion="HardwareVersion";
	public static final String SoftwareVersion="SoftwareVersion";
	/**
	 * In the F_ST_ run, as in the other F_ groups, the group prefix is part of the text itself.
	 * Fields with the same suffix in different groups, such as F_WIFI_Signal and F_WM_Signal,
	 * therefore stay distinct values.
	 */
	public static final String F_ST_PUID="F_ST_PUID";
	public static final String F_ST_ProducerID="F_ST_ProducerID";
	public static final String F_ST_Model="F_ST_Model";
	public static final String F_ST_HardwareModel="F_ST_HardwareModel";
	public static final String F_ST_HardwareVersion="F_ST_HardwareVersion";
	public static final String F_ST_SoftwareVersion="F_ST_SoftwareVersion";
	public static final String F_ST_DeviceID="F_ST_DeviceID";
	/**
	 * OnlineFlag and Online below are separate strings, as are Status, NewStatus and State, and
	 * equals() treats each as its own key.
	 */
	public static final String OnlineFlag="OnlineFlag";
	public static final String AllowFlag="AllowFlag";
	public static final String F_ST_HPDevID="F_ST_HPDevID";
	public static final String F_ST_HPPassword="F_ST_HPPassword";
	public static final String F_ST_HPServerIP="F_ST_HPServerIP";
	public static final String F_ST_HPServerPort="F_ST_HPServerPort";
	public static final String F_ST_HPStatus="F_ST_HPStatus";
	public static final String F_ST_TransmitMode="F_ST_TransmitMode";
	public static final String ExAppName="ExAppName";
	public static final String F_ST_EnablePlatform="F_ST_EnablePlatform";
	public static final String F_ST_PlatformAddrList="F_ST_PlatformAddrList";
	public static final String F_ST_RegPlatformStatusList="F_ST_RegPlatformStatusList";
	public static final String F_ST_EnableMultiPlatform="F_ST_EnableMultiPlatform";
	public static final String F_ST_RegPsw="F_ST_RegPsw";
	public static final String NewStatus="NewStatus";
	public static final String F_ST_IFPriority="F_ST_IFPriority";
	public static final String F_ST_BTStatus="F_ST_BTStatus";
	public static final String F_ST_EnableBT="F_ST_EnableBT";
	public static final String F_ST_EnableLED="F_ST_EnableLED";
	public static final String Status="Status";
	public static final String SPError="SPError";
	public static final String State="State";
	public static final String Reason="Reason";
	public static final String F_ST_EnableHP="F_ST_EnableHP";
	public static final String F_ST_EnableNetKeeper="F_ST_EnableNetKeeper";
	public static final String F_ST_ResDescSets="F_ST_ResDescSets";
	public static final String ResIdx="ResIdx";
	
	/**
	 * F_RES_Desc, Desc and Description are three different texts, and equals() never treats one as
	 * another.
	 */
	public static final String F_RES_Desc="F_RES_Desc";
	public static final String Online="Online";
	
	//<GPS>
	public static final String GPS = "GPS";
	//<GPS><F>
	public static final String F_GPS_Status="F_GPS_Status";
	
	/**
	 * F_GPS_System and F_GPS_CurrentSystem differ only by the word Current in the middle. Both end
	 * with "System", so an endsWith test would match either, and only equals() separates them.
	 */
	public static final String F_GPS_System="F_GPS_System";
	public static final String F_GPS_CurrentSystem="F_GPS_CurrentSystem";
	public static final String F_GPS_SendCycle="F_GPS_SendCycle";
	
	//<WIFI><F>
	public static final String WIFI="WIFI";
	/**
	 * F_WIFI_Password spells out Password, while F_WM_UserPsw and F_ST_RegPsw use Psw. The text
	 * must match exactly, so each key keeps its own spelling.
	 */
	public static final String F_WIFI_Enable="F_WIFI_Enable";
	public static final String F_WIFI_ModuleStatus="F_WIFI_ModuleStatus";
	public static final String F_WIFI_SSID="F_WIFI_SSID";
	public static final String F_WIFI_Identity="F_WIFI_Identity";
	public static final String F_WIFI_AuthMode="F_WIFI_AuthMode";
	public static final String F_WIFI_EncryptMode="F_WIFI_EncryptMode";
	public static final String F_WIFI_Password="F_WIFI_Password";
	public static final String F_WIFI_Signal="F_WIFI_Signal";
	
	//<WM>
	public static final String WM = "WM";
	//<WM><F>
	public static final String F_WM_DataUsage="F_WM_DataUsage";
	public static final String F_WM_Signal="F_WM_Signal";
	public static final String F_WM_MediaBytesLimit="F_WM_MediaBytesLimit";
	public static final String F_WM_MaxBytesLimit="F_WM_MaxBytesLimit";
	public static final String F_WM_AuthMode="F_WM_AuthMode";
	public static final String F_WM_UserName="F_WM_UserName";
	public static final String F_WM_UserPsw="F_WM_UserPsw";
	public static final String F_WM_AccessNum="F_WM_AccessNum";
	public static final String F_WM_Status="F_WM_Status";
	public static final String F_WM_APN="F_WM_APN";
	public static final String F_WM_TotalData="F_WM_TotalData";
	public static final String F_WM_NetworkMode="F_WM_NetworkMode";
	public static final String F_WM_VPDNAuthMode="F_WM_VPDNAuthMode";
	public static final String F_WM_CurrentNetworkMode="F_WM_CurrentNetworkMode";
	public static final String F_WM_CurrentNetworkOperator="F_WM_CurrentNetworkOperator";
	public static final String F_WM_ObtainIP="F_WM_ObtainIP";
	public static final String F_WM_EnableDial="F_WM_EnableDial";
	
	/**
	 * The V_ fields, here and at V_Resolution, V_FrameRate, V_Alg, V_BitRate and V_Profile, carry
	 * their own prefix. They do not equal the F_IV_ fields with the same suffix, such as
	 * F_IV_Resolution.
	 */
	public static final String V_ProducerID="V_ProducerID";
	public static final String F_IV_QualityControlMode="F_IV_QualityControlMode";
	public static final String F_IV_Resolution="F_IV_Resolution";
	public static final String F_IV_FrameRate="F_IV_FrameRate";
	public static final String F_IV_BitRate="F_IV_BitRate";
	public static final String F_IV_AddGPS="F_IV_AddGPS";
	public static final String F_IV_AddText="F_IV_AddText";
	public static final String F_IV_AddTime="F_IV_AddTime";
	public static final String F_IV_Encoder="F_IV_Encoder";
	public static final String F_IV_LightSensorSensitivity="F_IV_LightSensorSensitivity";
	public static final String F_IV_Brightness="F_IV_Brightness";
	public static final String F_IV_Contrast="F_IV_Contrast";
	public static final String F_IV_Saturation="F_IV_Saturation";
	public static final String F_IV_Hue="F_IV_Hue";
	public static final String F_IV_SupportedStreamNum="F_IV_SupportedStreamNum";
	public static final String F_IV_TextAdd="F_IV_TextAdd";
	public static final String F_IV_UploadIAEvent="F_IV_UploadIAEvent";
	public static final String F_IV_EnableIA="F_IV_EnableIA";

	public static final String V_Resolution="V_Resolution";
	public static final String V_FrameRate="V_FrameRate";
	
	//<WENC>
	public static final String WENC = "WENC";
	
	//<IV>
	public static final String IV = "IV";
	/**
	 * IVIdx, ResIdx, Idx, Index and NodeIndex are five distinct texts, so a value stored under one
	 * is not found with another.
	 */
	public static final String IVIdx="IVIdx";
	public static final String Stream="Stream";
	public static final String PresetPos="PresetPos";
	
	//<SG>
	public static final String SG = "SG";
	//<SG><C>
	public static final String C_SG_QueryEvent="C_SG_QueryEvent";
	public static final String C_SG_QueryIVSEvent="C_SG_QueryIVSEvent";
	public static final String NodeIndex="NodeIndex";
	public static final String Count="Count";
	public static final String EventSets="EventSets";
	public static final String Event="Event";
	public static final String Index="Index";
	/**
	 * ENC is a whole-string key and is not equal to WENC, even though WENC ends with it.
	 */
	public static final String ENC="ENC";
	public static final String V_Alg="V_Alg";
	public static final String V_BitRate="V_BitRate";
	public static final String UTC="UTC";
	public static final String C_SG_QueryInitFileSystemProgress="C_SG_QueryInitFileSystemProgress";
	public static final String Progress="Progress";
	public static final String C_SG_StartSnapshot="C_SG_StartSnapshot";
	public static final String SC="SC";
	public static final String TransMode="TransMode";
	public static final String Duration="Duration";
	public static final String MinSpeed="MinSpeed";
	public static final String MaxSpeed="MaxSpeed";
	public static final String RefreshInterval="RefreshInterval";
	public static final String C_SG_QueryRecordFiles="C_SG_QueryRecordFiles";
	public static final String Size="Size";
	public static final String RefreshTime="RefreshTime";
	public static final String C_SG_StartInitFileSystem="C_SG_StartInitFileSystem";
	public static final String C_SG_QueryUserLog="C_SG_QueryUserLog";
	public static final String C_SG_StartRecord="C_SG_StartRecord";
	public static final String C_SG_GetDiskInfo="C_SG_GetDiskInfo";
	public static final String Letter="Letter";
	public static final String UsedSpace="UsedSpace";
	public static final String ReserveDay="ReserveDay";
	public static final String Usable="Usable";
	public static final String C_SG_StopRecord="C_SG_StopRecord";
	
	//<IA>
	public static final String IA = "IA";
	//<IA><F>
	public static final String F_IA_InputMode="F_IA_InputMode";
	public static final String F_IA_Volume="F_IA_Volume";
	//<IA><C>
	public static final String C_ST_StartIA="C_ST_StartIA";
	public static final String Param="Param";
	public static final String C_ST_StopIA="C_ST_StopIA";
	
	//<SC>
	public static final String C_IV_GetThumbnail="C_IV_GetThumbnail";
	/**
	 * SET and GET do not repeat their names: their values are the single letters "S" and "G", so a
	 * comparison with the word "SET" or "GET" does not match them.
	 */
	public static final String SET="S";
	public static final String GET="G";
	public static final String M="M";
	public static final String ComReq="ComReq";
	public static final String ComRsp="ComRsp";
	public static final String CusReq="CusReq";
	public static final String CusRsp="CusRsp";
	/**
	 * CMD holds the same text "C" as CTL on the next line.
	 */
	public static final String CMD="C";
	/**
	 * Because CMD and CTL are equal strings, equals() cannot tell them apart. A switch over
	 * strings cannot list both as case labels, since duplicate labels do not compile.
	 */
	public static final String CTL="C";
	public static final String OID="OID";
	public static final String UDPPort="UDPPort";
	public static final String OType="OType";
	public static final String CType="CType";
	public static final String CtlMode="CtlMode";
	public static final String PTZ="PTZ";
	public static final String OA="OA";
	public static final String TokenNum="TokenNum";
	public static final String Token="Token";
	/**
	 * SELF holds "ST", the same text as ST in the ST group. Equal compile-time constant strings
	 * are interned, so SELF == ST is even true, and code that checks for either one matches both.
	 */
	public static final String SELF="ST";
	public static final String SP="SP";
	public static final String EPID="EPID";
	public static final String Res="Res";
	public static final String Error="Error";
	public static final String Start="Start";
	public static final String C_ST_StartBTConnect="C_ST_StartBTConnect";
	public static final String C_ST_StartClearBTConnect="C_ST_StartClearBTConnect";
	public static final String C_SCHEDULER_RequestTokenSets="C_SCHEDULER_RequestTokenSets";
	public static final String Name="Name";
	public static final String Value="Value";
	public static final String Description="Description";
	public static final String Remark="Remark";
	public static final String Pathname="Pathname";
	/**
	 * The C_PTZ_ keys have one stop key per kind of movement rather than one per direction.
	 * C_PTZ_StartTurnUp through C_PTZ_StartTurnRight share C_PTZ_StopTurn, and both zoom keys
	 * share C_PTZ_StopPictureZoom.
	 */
	public static final String C_PTZ_StartTurnUp="C_PTZ_StartTurnUp";
	public static final String Speed="Speed";
	public static final String Degree="Degree";
	public static final String Direction="Direction";
	public static final String C_PTZ_StartTurnDown="C_PTZ_StartTurnDown";
	public static final String C_PTZ_StartTurnLeft="C_PTZ_StartTurnLeft";
	public static final String C_PTZ_StartTurnRight="C_PTZ_StartTurnRight";
	public static final String C_PTZ_ZoomInPicture="C_PTZ_ZoomInPicture";
	public static final String C_PTZ_ZoomOutPicture="C_PTZ_ZoomOutPicture";
	public static final String C_PTZ_AugmentAperture="C_PTZ_AugmentAperture";
	public static final String C_PTZ_MinishAperture="C_PTZ_MinishAperture";
	public static final String C_PTZ_MakeFocusFar="C_PTZ_MakeFocusFar";
	public static final String C_PTZ_MakeFocusNear="C_PTZ_MakeFocusNear";
	public static final String C_PTZ_StopTurn="C_PTZ_StopTurn";
	public static final String C_PTZ_StopPictureZoom="C_PTZ_StopPictureZoom";
	public static final String C_PTZ_StopApertureZoom="C_PTZ_StopApertureZoom";
	public static final String C_PTZ_StopFocusMove="C_PTZ_StopFocusMove";
	public static final String C_PTZ_SetPresetPos="C_PTZ_SetPresetPos";
	public static final String C_PTZ_MoveToPresetPos="C_PTZ_MoveToPresetPos";
	public static final String C_RES_StartStream_PullMode="C_RES_StartStream_PullMode";
	public static final String C_IV_CustomAdd_Create="C_IV_CustomAdd_Create";
	public static final String Immitted="Immitted";
	public static final String Prio="Prio";
	public static final String Time="Time";
	public static final String C_IV_CustomAdd_Update="C_IV_CustomAdd_Update";
	public static final String C_IV_CustomAdd_Destroy="C_IV_CustomAdd_Destroy";
	public static final String C_ES_SendOnlineSMS="C_ES_SendOnlineSMS";
	public static final String C_ES_SendOfflineSMS="C_ES_SendOfflineSMS";
	public static final String Idx="Idx";
	public static final String Level="Level";
	public static final String C_ST_StopTipSound="C_ST_StopTipSound";
	public static final String C_ST_PlayTipSound="C_ST_PlayTipSound";
	public static final String C_ST_StartAlarmLights="C_ST_StartAlarmLights";
	public static final String C_ST_StopAlarmLights="C_ST_StopAlarmLights";
	public static final String F_OA_OutputVolume="F_OA_OutputVolume";
	/**
	 * Token1 and Token2 are separate keys from Token and TokenNum, so a lookup for Token returns
	 * neither numbered one.
	 */
	public static final String C_SCHEDULER_RequestTokenPair="C_SCHEDULER_RequestTokenPair";
	public static final String Token1="Token1";
	public static final String Token2="Token2";
	public static final String C_SCHEDULER_StartStream="C_SCHEDULER_StartStream";
	public static final String C_SCHEDULER_StartTalk="C_SCHEDULER_StartTalk";
	public static final String C_SCHEDULER_StartCall="C_SCHEDULER_StartCall";
	public static final String C_IV_StartKeyFrame="C_IV_StartKeyFrame";
	public static final String PUGroup="PUGroup";
	public static final String C_SCHEDULER_JoinMR="C_SCHEDULER_JoinMR";
	public static final String OSets="OSets";
	public static final String C_CSS_QueryStorageFiles="C_CSS_QueryStorageFiles";
	public static final String C_CSS_VODTime="C_CSS_VODTime";
	public static final String C_CSS_VODFile="C_CSS_VODFile";
	public static final String C_SCHEDULER_StartTranscodeStream="C_SCHEDULER_StartTranscodeStream";
	public static final String C_CSS_UploadFile="C_CSS_UploadFile";
	public static final String C_CAS_QueryIsSuppExApp="C_CAS_QueryIsSuppExApp";
	public static final String C_OA_StartTalk_PullMode="C_OA_StartTalk_PullMode";
	public static final String C_OA_StartCall_PullMode="C_OA_StartCall_PullMode";
	public static final String C_GS_QueryLastGPSData="C_GS_QueryLastGPSData";
	public static final String OptID="OptID";
	public static final String Longitude="Longitude";
	public static final String Latitude="Latitude";
	
	public static final String Altitude="Altitude";
	public static final String Bearing="Bearing";
	
	
	/**
	 * These EXTRA_ and ACTION_ values are lower-case, and ACTION_CREATED's text is
	 * "action_mc_created" rather than its field name. Searching the text for the identifier will
	 * not find them.
	 */
	public static final String EXTRA_CONTEXT = "extra_context";
	public static final String EXTRA_CREATE_RESULT = "extra_create_result";
	public static final String ACTION_CREATED = "action_mc_created";
	public static final String ACTION_CHANNEL_BROKEN = "action_channel_broken";
	public static final String ACTION_RECEIVE_EVENT = "action_receive_event";
	public static final String EXTRA_EVENT_BODY = "extra_event_body";
	
	/**
	 * From here the EXTRA_ and ACTION_ fields go back to text equal to their names, so one prefix
	 * covers two naming styles, and both are matched exactly.
	 */
	public static final String EXTRA_BITRATE = "EXTRA_BITRATE";
	public static final String EXTRA_FRAMERATE = "EXTRA_FRAMERATE";
	public static final String EXTRA_STATE = "EXTRA_STATE";
	public static final String ACTION_TALK_STATE_CHANGED = "ACTION_TALK_STATE_CHANGED";
	public static final String ACTION_TEAM_TALK_STATE_CHANGED = "ACTION_TEAM_TALK_STATE_CHANGED";
	public static final String ACTION_REQUEST_KEYFRAME = "ACTION_REQUEST_KEYFRAME";
	public static final String ACTION_START_AUDIO = "ACTION_START_AUDIO";
	public static final String ACTION_START_GPS = "ACTION_START_GPS";
	public static final String ACTION_START_VIDEO = "ACTION_START_VIDEO";
	public static final String ACTION_VIDEO_STOPED = "ACTION_VIDEO_STOPED";
	public static final String ACTION_START_READ_AUDIO = "ACTION_START_READ_AUDIO";
	public static final String ACTION_VIDEO_QUALITY_CHANGED = "ACTION_VIDEO_QUALITY_CHANGED";
	
	/**
	 * This is an int rather than a string key, and as a constant it can size arrays or serve as a
	 * case label in a switch over ints.
	 */
	public static final int STORAGE_DATA_LENGTH = 12;
	
	public static final String Data = "Data";
	
	public static final String Enable = "Enable";
	public static final String V_Profile = "V_Profile";
	public static final String H264 = "H264";
	
	
	public static final String AUTO = "AUTO";
	


	/**
	 * E_OK and E_NETWORK_NOT_AVAILABLE are int codes of the kind DisplayFilter.translate(int)
	 * takes. If 101 has no entry in the loaded tables, translate shows the fallback message with
	 * 101 in brackets.
	 */
	public static final int E_OK = 0;
	public static final int E_NETWORK_NOT_AVAILABLE = 101;
}
