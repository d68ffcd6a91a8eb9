/*
 * Stand-in for the conferencing engine's native library libMibevoMobileApp.so, which
 * com.mibevo.MibevoClient.ApplicationJni loads in its static block. Each native method of
 * ApplicationJni forwards, with the app object first and its arguments unchanged, to the static
 * method of the same name in com.mibevo.MibevoClientLib.LmiEngine (stubs/java), where the
 * behaviour lives, and returns what that returns. A Java exception stays pending and reaches
 * the caller when the native method returns.
 */
#include <jni.h>

#define ENGINE "com/mibevo/MibevoClientLib/LmiEngine"
#define APP "Lcom/mibevo/MibevoClientLib/LmiAndroidAppJni;"
#define STRING "Ljava/lang/String;"
#define ENTITY "Lcom/mibevo/MibevoClient/entities/PortalEntity;"
#define ATTENDEE "Lcom/mibevo/MibevoClient/entities/AttendeeEntity;"

/* The engine class is looked up on each call: FindClass in a native method uses the class
   loader of ApplicationJni, which under Robolectric is the sandbox's own. */
static jmethodID engine(JNIEnv *env, jclass *cls, const char *name, const char *signature)
{
	*cls = (*env)->FindClass(env, ENGINE);
	return *cls ? (*env)->GetStaticMethodID(env, *cls, name, signature) : NULL;
}

#define NATIVE(type, name, ...) \
	JNIEXPORT type JNICALL Java_com_mibevo_MibevoClient_ApplicationJni_##name(JNIEnv *env, jobject app, ##__VA_ARGS__)

#define FORWARD(Type, name, params, result, ...) \
	jclass cls; \
	jmethodID m = engine(env, &cls, #name, "(" APP params ")" result); \
	return m ? (*env)->CallStatic##Type##Method(env, cls, m, app, ##__VA_ARGS__) : 0

#define FORWARD_VOID(name, params, ...) \
	jclass cls; \
	jmethodID m = engine(env, &cls, #name, "(" APP params ")V"); \
	if (m) \
		(*env)->CallStaticVoidMethod(env, cls, m, app, ##__VA_ARGS__)

NATIVE(jobject, GetVideoCapabilities, jint index)
{
	FORWARD(Object, GetVideoCapabilities, "I", "Lcom/mibevo/MibevoClient/entities/VideoCapabilities;", index);
}

NATIVE(jint, GetVideoCapabilitiesCount)
{
	FORWARD(Int, GetVideoCapabilitiesCount, "", "I");
}

NATIVE(void, SetHasCamera, jboolean hasCamera, jboolean enabled)
{
	FORWARD_VOID(SetHasCamera, "ZZ", hasCamera, enabled);
}

NATIVE(jboolean, GetLoggedInWithToken)
{
	FORWARD(Boolean, GetLoggedInWithToken, "", "Z");
}

NATIVE(jint, GetLoginState)
{
	FORWARD(Int, GetLoginState, "", "I");
}

NATIVE(jstring, GetMyPID)
{
	FORWARD(Object, GetMyPID, "", STRING);
}

NATIVE(void, GetSelfAccountData, jobject entity)
{
	FORWARD_VOID(GetSelfAccountData, ENTITY, entity);
}

NATIVE(void, UnlockRoom, jobject entity)
{
	FORWARD_VOID(UnlockRoom, ENTITY, entity);
}

NATIVE(void, LockRoom, jobject entity)
{
	FORWARD_VOID(LockRoom, ENTITY, entity);
}

NATIVE(void, ClearRoomPin, jobject entity)
{
	FORWARD_VOID(ClearRoomPin, ENTITY, entity);
}

NATIVE(void, SetRoomPin, jobject entity, jstring pin)
{
	FORWARD_VOID(SetRoomPin, ENTITY STRING, entity, pin);
}

NATIVE(void, GetRoomEmailInviteContent, jstring roomUrl)
{
	FORWARD_VOID(GetRoomEmailInviteContent, STRING, roomUrl);
}

NATIVE(void, StartWatch, jstring pID)
{
	FORWARD_VOID(StartWatch, STRING, pID);
}

NATIVE(void, StopWatch, jstring pID)
{
	FORWARD_VOID(StopWatch, STRING, pID);
}

NATIVE(void, SetParticipantAudioMute, jobject entity)
{
	FORWARD_VOID(SetParticipantAudioMute, ENTITY, entity);
}

NATIVE(void, SetParticipantAudioUnmute, jobject entity)
{
	FORWARD_VOID(SetParticipantAudioUnmute, ENTITY, entity);
}

NATIVE(void, DropParticipant, jobject entity)
{
	FORWARD_VOID(DropParticipant, ENTITY, entity);
}

NATIVE(void, CallOnHold, jboolean enable)
{
	FORWARD_VOID(CallOnHold, "Z", enable);
}

NATIVE(void, SetLanguage, jstring languageCode)
{
	FORWARD_VOID(SetLanguage, STRING, languageCode);
}

NATIVE(jboolean, AddContact, jobject portalEntityObj)
{
	FORWARD(Boolean, AddContact, ENTITY, "Z", portalEntityObj);
}

NATIVE(jboolean, ShiftSearch, jint shiftNumber)
{
	FORWARD(Boolean, ShiftSearch, "I", "Z", shiftNumber);
}

NATIVE(void, StartPortalUpdates)
{
	FORWARD_VOID(StartPortalUpdates, "");
}

NATIVE(void, StopPortalUpdates)
{
	FORWARD_VOID(StopPortalUpdates, "");
}

NATIVE(void, StartSearch, jstring searchStr)
{
	FORWARD_VOID(StartSearch, STRING, searchStr);
}

NATIVE(void, StopSearch)
{
	FORWARD_VOID(StopSearch, "");
}

NATIVE(void, StartRoomParticipantsUpdates, jobject entity)
{
	FORWARD_VOID(StartRoomParticipantsUpdates, ENTITY, entity);
}

NATIVE(void, StopRoomParticipantsUpdates)
{
	FORWARD_VOID(StopRoomParticipantsUpdates, "");
}

NATIVE(void, RemoveContact, jobject entity)
{
	FORWARD_VOID(RemoveContact, ENTITY, entity);
}

NATIVE(void, StartEntityUpdates, jobject entity)
{
	FORWARD_VOID(StartEntityUpdates, ENTITY, entity);
}

NATIVE(void, StopEntityUpdates)
{
	FORWARD_VOID(StopEntityUpdates, "");
}

NATIVE(void, InviteEntity, jobject entity)
{
	FORWARD_VOID(InviteEntity, ENTITY, entity);
}

NATIVE(void, CreateRoom, jstring roomName, jstring roomDescription)
{
	FORWARD_VOID(CreateRoom, STRING STRING, roomName, roomDescription);
}

NATIVE(void, DestroyRoom, jobject entity)
{
	FORWARD_VOID(DestroyRoom, ENTITY, entity);
}

NATIVE(void, CreateScheduledRoom, jboolean useDefaultRoommode)
{
	FORWARD_VOID(CreateScheduledRoom, "Z", useDefaultRoommode);
}

NATIVE(void, StartShare)
{
	FORWARD_VOID(StartShare, "");
}

NATIVE(void, StopShare)
{
	FORWARD_VOID(StopShare, "");
}

NATIVE(jobjectArray, GetActiveShares)
{
	FORWARD(Object, GetActiveShares, "", "[" STRING);
}

NATIVE(void, SendShareFrame, jbyteArray videoFrame, jint width, jint height)
{
	FORWARD_VOID(SendShareFrame, "[BII", videoFrame, width, height);
}

NATIVE(void, EnableStatistics)
{
	FORWARD_VOID(EnableStatistics, "");
}

NATIVE(void, DisableStatistics)
{
	FORWARD_VOID(DisableStatistics, "");
}

NATIVE(void, EnableShareEvents)
{
	FORWARD_VOID(EnableShareEvents, "");
}

NATIVE(void, DisableShareEvents)
{
	FORWARD_VOID(DisableShareEvents, "");
}

NATIVE(jint, GetAttendeeCount)
{
	FORWARD(Int, GetAttendeeCount, "", "I");
}

NATIVE(jboolean, SetEncoderConfiguration, jboolean conferenceSharing, jint maxWidth, jint maxHeight)
{
	FORWARD(Boolean, SetEncoderConfiguration, "ZII", "Z", conferenceSharing, maxWidth, maxHeight);
}

NATIVE(jint, GetNumProcessorCores)
{
	FORWARD(Int, GetNumProcessorCores, "", "I");
}

NATIVE(jboolean, ProcessorHasNeon)
{
	FORWARD(Boolean, ProcessorHasNeon, "", "Z");
}

NATIVE(jobject, GetConfigInfo)
{
	FORWARD(Object, GetConfigInfo, "", "Lcom/mibevo/MibevoClient/entities/ConfigInfo;");
}

NATIVE(void, setPixelDensity, jdouble density)
{
	FORWARD_VOID(setPixelDensity, "D", density);
}

NATIVE(void, switchVisibleStats)
{
	FORWARD_VOID(switchVisibleStats, "");
}

NATIVE(void, setStatsVisibility, jboolean enabled)
{
	FORWARD_VOID(setStatsVisibility, "Z", enabled);
}

NATIVE(void, setLabelsVisibility, jboolean enabled)
{
	FORWARD_VOID(setLabelsVisibility, "Z", enabled);
}

NATIVE(jstring, stringFromJNI)
{
	FORWARD(Object, stringFromJNI, "", STRING);
}

NATIVE(jboolean, CallByNameDirect, jstring objectId)
{
	FORWARD(Boolean, CallByNameDirect, STRING, "Z", objectId);
}

NATIVE(jboolean, Join, jobject entity, jboolean audioOnly, jstring pin)
{
	FORWARD(Boolean, Join, ENTITY "Z" STRING, "Z", entity, audioOnly, pin);
}

NATIVE(jboolean, JoinByName, jstring extension, jstring pin)
{
	FORWARD(Boolean, JoinByName, STRING STRING, "Z", extension, pin);
}

NATIVE(jboolean, JoinIPC, jobject entity, jstring pin)
{
	FORWARD(Boolean, JoinIPC, ENTITY STRING, "Z", entity, pin);
}

NATIVE(jboolean, JoinSchedRoomExtension, jstring inviteURL, jstring pin)
{
	FORWARD(Boolean, JoinSchedRoomExtension, STRING STRING, "Z", inviteURL, pin);
}

NATIVE(void, StartAttendeeUpdates)
{
	FORWARD_VOID(StartAttendeeUpdates, "");
}

NATIVE(void, StopAttendeeUpdates)
{
	FORWARD_VOID(StopAttendeeUpdates, "");
}

NATIVE(void, StartMemberRoomsUpdates, jobject entity)
{
	FORWARD_VOID(StartMemberRoomsUpdates, ENTITY, entity);
}

NATIVE(void, StopMemberRoomsUpdates)
{
	FORWARD_VOID(StopMemberRoomsUpdates, "");
}

NATIVE(jboolean, GetAttendee, jint index, jobject obj)
{
	FORWARD(Boolean, GetAttendee, "I" ATTENDEE, "Z", index, obj);
}

NATIVE(void, GetControlMeetingURL, jstring roomKey)
{
	FORWARD_VOID(GetControlMeetingURL, STRING, roomKey);
}

NATIVE(void, GetPortalFeatures)
{
	FORWARD_VOID(GetPortalFeatures, "");
}

NATIVE(jboolean, LmiMibevoMobileJniInitialize)
{
	FORWARD(Boolean, LmiMibevoMobileJniInitialize, "", "Z");
}

NATIVE(jboolean, GetBandwidthInfo, jintArray array)
{
	FORWARD(Boolean, GetBandwidthInfo, "[I", "Z", array);
}

NATIVE(void, handleJoinWithRoomKey, jstring server, jint port, jstring key, jstring pin)
{
	FORWARD_VOID(handleJoinWithRoomKey, STRING "I" STRING STRING, server, port, key, pin);
}
