/*
 * Stand-in for the game's native engine: the JNI side of every native method declared in Main,
 * GERenderer and FacebookManager. Each call prints one line "engine: <method>(<args>)" to stdout
 * and appends it to the file the environment setting ENGINE_LOG names. nativeGetFacebookAppID
 * returns the setting FACEBOOK_APP_ID; nativeIAPCreateProductList returns the setting
 * ENGINE_PRODUCTS split on commas. build.sh builds it under each library name Main loads.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/*
 * Logs one call. fn is the JNI function name (__func__): the method name is its part after the
 * last '_'. Each character of types takes one argument: s jstring, b jboolean, i jint, f jfloat.
 */
static void say(JNIEnv *env, const char *fn, const char *types, ...)
{
	char *line = NULL;
	size_t nLen = 0;
	FILE *m = open_memstream(&line, &nLen);
	fprintf(m, "engine: %s(", strrchr(fn, '_') + 1);
	va_list ap;
	va_start(ap, types);
	for (const char *t = types; *t; t++)
	{
		if (t != types)
			fputs(", ", m);
		if (*t == 's')
		{
			jstring s = va_arg(ap, jstring);
			const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
			fputs(c ? c : "null", m);
			if (c)
				(*env)->ReleaseStringUTFChars(env, s, c);
		}
		else if (*t == 'b')
			fputs(va_arg(ap, int) ? "true" : "false", m);
		else if (*t == 'i')
			fprintf(m, "%d", va_arg(ap, int));
		else
			fprintf(m, "%g", va_arg(ap, double));
	}
	va_end(ap);
	fputs(")\n", m);
	fclose(m);

	fputs(line, stdout);
	fflush(stdout);
	const char *sLog = getenv("ENGINE_LOG");
	FILE *f = sLog ? fopen(sLog, "a") : NULL;
	if (f)
	{
		fputs(line, f);
		fclose(f);
	}
	free(line);
}

/* A void instance method of class cls, e.g. NATIVE(Main, nativeRender) { ... } */
#define NATIVE(cls, name, ...) \
	JNIEXPORT void JNICALL Java_com_aldelor_app_##cls##_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define SAY(...) say(env, __func__, __VA_ARGS__)

/* Main */
NATIVE(Main, nativeSignInSucceeded) { SAY(""); }
NATIVE(Main, nativeSignOutSucceeded) { SAY(""); }
NATIVE(Main, nativeIsAvailable, jboolean b) { SAY("b", b); }
NATIVE(Main, nativeSetAchievementSubmitted, jstring s) { SAY("s", s); }
NATIVE(Main, nativeAchievementPostResult, jboolean b) { SAY("b", b); }
NATIVE(Main, nativeIAPRestart) { SAY(""); }
NATIVE(Main, nativeIAPPurchaseCompleted, jboolean b, jstring s) { SAY("bs", b, s); }
NATIVE(Main, nativeIAPPostInitialise) { SAY(""); }
NATIVE(Main, nativeIAPEditItem, jstring s, jboolean b, jstring t) { SAY("sbs", s, b, t); }
NATIVE(Main, nativeIAPSetBindingStatus, jboolean b) { SAY("b", b); }
NATIVE(Main, nativeIAPAddItem, jstring sku, jstring type, jstring price, jstring title, jstring desc, jboolean b, jstring token)
{
	SAY("sssssbs", sku, type, price, title, desc, b, token);
}
NATIVE(Main, nativeGotDetailsCallback) { SAY(""); }
NATIVE(Main, nativeOnCreateCallback, jstring s) { SAY("s", s); }
NATIVE(Main, nativeSetBatteryStatus, jfloat f, jboolean b, jboolean c) { SAY("fbb", f, b, c); }

JNIEXPORT jobject JNICALL Java_com_aldelor_app_Main_nativeIAPCreateProductList(JNIEnv *env, jobject self)
{
	SAY("");
	jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
	jobject list = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	jmethodID add = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z");
	const char *sProducts = getenv("ENGINE_PRODUCTS");
	char *sCopy = strdup(sProducts ? sProducts : "");
	char *sSave = NULL;
	for (char *p = strtok_r(sCopy, ",", &sSave); p; p = strtok_r(NULL, ",", &sSave))
		(*env)->CallBooleanMethod(env, list, add, (*env)->NewStringUTF(env, p));
	free(sCopy);
	return list;
}

/* GERenderer */
NATIVE(GERenderer, nativeInit, jstring s, jint w, jint h) { SAY("sii", s, w, h); }
NATIVE(GERenderer, nativeHandleKeyboard) { SAY(""); }
NATIVE(GERenderer, nativeResume) { SAY(""); }
NATIVE(GERenderer, nativeSetExternalStorageState, jboolean a, jboolean w) { SAY("bb", a, w); }
NATIVE(GERenderer, nativeOnInput, jint c, jint b, jfloat x, jfloat y, jfloat p) { SAY("iifff", c, b, x, y, p); }
NATIVE(GERenderer, nativeSetKeyboardText, jstring s, jboolean a, jboolean b) { SAY("sbb", s, a, b); }
NATIVE(GERenderer, nativeResize, jint w, jint h) { SAY("ii", w, h); }
NATIVE(GERenderer, nativeOnSurfaceCreated) { SAY(""); }
NATIVE(GERenderer, nativeDone) { SAY(""); }
NATIVE(GERenderer, nativeRender) { SAY(""); }
NATIVE(GERenderer, nativePause) { SAY(""); }
NATIVE(GERenderer, nativeBackPressed) { SAY(""); }
NATIVE(GERenderer, nativeClearFingerInput) { SAY(""); }
NATIVE(GERenderer, nativeSetFocus, jboolean b) { SAY("b", b); }
NATIVE(GERenderer, nativeSetDeviceID, jstring id, jstring model) { SAY("ss", id, model); }

/* FacebookManager */
NATIVE(FacebookManager, nativeFacebookLoginFailed) { SAY(""); }
NATIVE(FacebookManager, nativeSetUserDetails, jstring email, jstring name, jstring id, jstring formatted)
{
	SAY("ssss", email, name, id, formatted);
}
NATIVE(FacebookManager, nativeConfirmFacebookLogout) { SAY(""); }
NATIVE(FacebookManager, nativeConfirmFacebookLogin) { SAY(""); }
NATIVE(FacebookManager, nativePostFailure) { SAY(""); }
NATIVE(FacebookManager, nativePostSuccess) { SAY(""); }
NATIVE(FacebookManager, nativeCancelFriendSelection) { SAY(""); }
NATIVE(FacebookManager, nativeFriendSelected, jstring name, jstring id) { SAY("ss", name, id); }
NATIVE(FacebookManager, nativeAddFriend, jstring id, jstring name, jstring formatted, jstring photo, jboolean b)
{
	SAY("ssssb", id, name, formatted, photo, b);
}
NATIVE(FacebookManager, nativeRetrieveInvitableFriendsDone) { SAY(""); }
NATIVE(FacebookManager, nativeInviteSuccess) { SAY(""); }
NATIVE(FacebookManager, nativeInviteFailure) { SAY(""); }

JNIEXPORT jstring JNICALL Java_com_aldelor_app_FacebookManager_nativeGetFacebookAppID(JNIEnv *env, jclass cls)
{
	SAY("");
	const char *sID = getenv("FACEBOOK_APP_ID");
	return sID ? (*env)->NewStringUTF(env, sID) : NULL;
}
