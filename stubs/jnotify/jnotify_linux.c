/*
 * Stand-in for JNotify's native part (libjnotify.so) on machines whose architecture the
 * JNotify jar carries no library for (aarch64). It implements the native methods of
 * net.contentobjects.jnotify.linux.JNotify_linux over Linux inotify; the Java side of
 * JNotify stays as it is. Built by the pom's aarch64 profile with gcc.
 */
#include <jni.h>
#include <errno.h>
#include <limits.h>
#include <string.h>
#include <unistd.h>
#include <sys/inotify.h>

static int fd = -1;

JNIEXPORT jint JNICALL Java_net_contentobjects_jnotify_linux_JNotify_1linux_nativeInit(JNIEnv *env, jclass cls)
{
	fd = inotify_init();
	return fd < 0 ? errno : 0;
}

JNIEXPORT jint JNICALL Java_net_contentobjects_jnotify_linux_JNotify_1linux_nativeAddWatch(JNIEnv *env, jclass cls, jstring path, jint mask)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int wd = inotify_add_watch(fd, p, (uint32_t) mask);
	int err = errno;
	(*env)->ReleaseStringUTFChars(env, path, p);
	return wd < 0 ? -err : wd;
}

JNIEXPORT jint JNICALL Java_net_contentobjects_jnotify_linux_JNotify_1linux_nativeRemoveWatch(JNIEnv *env, jclass cls, jint wd)
{
	return inotify_rm_watch(fd, wd) < 0 ? errno : 0;
}

JNIEXPORT jstring JNICALL Java_net_contentobjects_jnotify_linux_JNotify_1linux_getErrorDesc(JNIEnv *env, jclass cls, jlong code)
{
	return (*env)->NewStringUTF(env, strerror((int) (code < 0 ? -code : code)));
}

/* Reads events until the descriptor fails, handing each to JNotify_linux.callbackProcessEvent. */
JNIEXPORT jint JNICALL Java_net_contentobjects_jnotify_linux_JNotify_1linux_nativeNotifyLoop(JNIEnv *env, jclass cls)
{
	char buf[64 * (sizeof(struct inotify_event) + NAME_MAX + 1)]
		__attribute__ ((aligned(__alignof__(struct inotify_event))));
	jmethodID cb = (*env)->GetStaticMethodID(env, cls, "callbackProcessEvent", "(Ljava/lang/String;III)V");
	if (cb == NULL)
		return -1;
	for (;;) {
		ssize_t len = read(fd, buf, sizeof buf);
		if (len < 0 && errno == EINTR)
			continue;
		if (len <= 0)
			return errno;
		for (char *ptr = buf; ptr < buf + len; ) {
			struct inotify_event *ev = (struct inotify_event *) ptr;
			jstring name = (*env)->NewStringUTF(env, ev->len > 0 ? ev->name : "");
			(*env)->CallStaticVoidMethod(env, cls, cb, name, (jint) ev->wd, (jint) ev->mask, (jint) ev->cookie);
			if ((*env)->ExceptionCheck(env))
				(*env)->ExceptionClear(env);
			(*env)->DeleteLocalRef(env, name);
			ptr += sizeof(struct inotify_event) + ev->len;
		}
	}
}
