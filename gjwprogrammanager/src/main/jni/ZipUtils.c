/*
 * The native library ZipUtils behind com.beldevex.utils.NativeZipUtils: unzips an archive
 * under a folder, reporting progress to an IDecompressCallback. Reads zips with minizip.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <minizip/unzip.h>

#define NAME_SIZE 4096

/* Makes each folder of path up to its last '/'. */
static int makeFolders(char *path)
{
	char *slash;
	for (slash = strchr(path + 1, '/'); slash != NULL; slash = strchr(slash + 1, '/')) {
		*slash = '\0';
		int result = mkdir(path, 0755);
		*slash = '/';
		if (result != 0 && errno != EEXIST)
			return -1;
	}
	return 0;
}

/* Writes the archive's current entry to path, replacing a file there. */
static int writeEntry(unzFile zip, char *path)
{
	char buffer[8192];
	int length;
	if (makeFolders(path) != 0)
		return -1;
	if (path[strlen(path) - 1] == '/')
		return 0;
	if (unzOpenCurrentFile(zip) != UNZ_OK)
		return -1;
	FILE *file = fopen(path, "wb");
	if (file == NULL) {
		unzCloseCurrentFile(zip);
		return -1;
	}
	while ((length = unzReadCurrentFile(zip, buffer, sizeof buffer)) > 0) {
		if (fwrite(buffer, 1, length, file) != (size_t) length) {
			length = -1;
			break;
		}
	}
	fclose(file);
	unzCloseCurrentFile(zip);
	return length;
}

JNIEXPORT jint JNICALL Java_com_beldevex_utils_NativeZipUtils_Unzip(JNIEnv *env, jobject thiz,
		jstring srcFile, jstring tostr, jint curid, jint totalid, jlong cursize, jlong totalsize,
		jobject callback)
{
	jclass callbackClass = (*env)->GetObjectClass(env, callback);
	jmethodID publishProgress = (*env)->GetMethodID(env, callbackClass, "publishProgress", "(IIJJ)V");
	jmethodID hasBreak = (*env)->GetMethodID(env, callbackClass, "hasBreak", "()Z");
	const char *src = (*env)->GetStringUTFChars(env, srcFile, NULL);
	const char *to = (*env)->GetStringUTFChars(env, tostr, NULL);
	unzFile zip = unzOpen64(src);
	int result = 0;
	if (zip == NULL) {
		result = -1;
	} else {
		unz_global_info64 global;
		unz_file_info64 info;
		char name[NAME_SIZE];
		char path[2 * NAME_SIZE];
		int status;
		jint done = 0;
		jlong bytes = 0;
		unzGetGlobalInfo64(zip, &global);
		if (totalid == 0)
			totalid = (jint) global.number_entry;
		if (totalsize == 0) {
			for (status = unzGoToFirstFile(zip); status == UNZ_OK; status = unzGoToNextFile(zip)) {
				unzGetCurrentFileInfo64(zip, &info, NULL, 0, NULL, 0, NULL, 0);
				totalsize += info.uncompressed_size;
			}
		}
		for (status = unzGoToFirstFile(zip); status == UNZ_OK; status = unzGoToNextFile(zip)) {
			if ((*env)->CallBooleanMethod(env, callback, hasBreak))
				break;
			unzGetCurrentFileInfo64(zip, &info, name, sizeof name, NULL, 0, NULL, 0);
			snprintf(path, sizeof path, "%s/%s", to, name);
			if (writeEntry(zip, path) != 0) {
				result = -2;
				break;
			}
			done++;
			bytes += info.uncompressed_size;
			(*env)->CallVoidMethod(env, callback, publishProgress, curid + done, totalid,
					cursize + bytes, totalsize);
		}
		unzClose(zip);
	}
	(*env)->ReleaseStringUTFChars(env, srcFile, src);
	(*env)->ReleaseStringUTFChars(env, tostr, to);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_beldevex_utils_NativeZipUtils_getZipPath(JNIEnv *env, jobject thiz,
		jstring srcFile, jstring tostr)
{
	const char *src = (*env)->GetStringUTFChars(env, srcFile, NULL);
	const char *to = (*env)->GetStringUTFChars(env, tostr, NULL);
	unzFile zip = unzOpen64(src);
	jstring result = NULL;
	if (zip != NULL) {
		char name[NAME_SIZE];
		char path[2 * NAME_SIZE];
		if (unzGoToFirstFile(zip) == UNZ_OK
				&& unzGetCurrentFileInfo64(zip, NULL, name, sizeof name, NULL, 0, NULL, 0) == UNZ_OK) {
			name[strcspn(name, "/")] = '\0';
			snprintf(path, sizeof path, "%s/%s", to, name);
			result = (*env)->NewStringUTF(env, path);
		}
		unzClose(zip);
	}
	(*env)->ReleaseStringUTFChars(env, srcFile, src);
	(*env)->ReleaseStringUTFChars(env, tostr, to);
	return result;
}
