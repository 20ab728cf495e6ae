/*
 * libapplypatch: DownloadComponentService.upgradeByPatch applies a bsdiff 4 patch
 * ("BSDIFF40", three bzip2 blocks: control, diff, extra) to orig and writes newPath.
 */
#include <jni.h>
#include <bzlib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static long long offtin(const unsigned char *buf) {
    long long y = buf[7] & 0x7F;
    for (int i = 6; i >= 0; i--) {
        y = y * 256 + buf[i];
    }
    return (buf[7] & 0x80) ? -y : y;
}

/* Opens a bzip2 stream over the patch file, starting at offset. */
static BZFILE *open_block(const char *path, long offset, FILE **file) {
    int error;
    *file = fopen(path, "rb");
    if (*file == NULL || fseek(*file, offset, SEEK_SET) != 0) {
        return NULL;
    }
    return BZ2_bzReadOpen(&error, *file, 0, 0, NULL, 0);
}

static int read_block(BZFILE *bz, unsigned char *buf, long long len) {
    int error = BZ_OK;
    if (len == 0) {
        return 1;
    }
    int n = BZ2_bzRead(&error, bz, buf, (int) len);
    return n == len && (error == BZ_OK || error == BZ_STREAM_END);
}

static int apply(const char *orig, const char *newPath, const char *patchPath) {
    unsigned char header[32], buf[8];
    unsigned char *old = NULL, *out = NULL;
    long long oldsize, newsize, ctrllen, difflen, ctrl[3];
    FILE *files[3] = {NULL, NULL, NULL};
    BZFILE *blocks[3] = {NULL, NULL, NULL};
    int ok = 0, error;

    FILE *f = fopen(patchPath, "rb");
    if (f == NULL) {
        return 0;
    }
    size_t got = fread(header, 1, 32, f);
    fclose(f);
    if (got != 32 || memcmp(header, "BSDIFF40", 8) != 0) {
        return 0;
    }
    ctrllen = offtin(header + 8);
    difflen = offtin(header + 16);
    newsize = offtin(header + 24);
    if (ctrllen < 0 || difflen < 0 || newsize < 0) {
        return 0;
    }

    f = fopen(orig, "rb");
    if (f == NULL) {
        return 0;
    }
    fseek(f, 0, SEEK_END);
    oldsize = ftell(f);
    fseek(f, 0, SEEK_SET);
    old = malloc(oldsize + 1);
    out = malloc(newsize + 1);
    if (old == NULL || out == NULL || (long long) fread(old, 1, oldsize, f) != oldsize) {
        fclose(f);
        goto done;
    }
    fclose(f);

    long offsets[3] = {32, 32 + (long) ctrllen, 32 + (long) ctrllen + (long) difflen};
    for (int i = 0; i < 3; i++) {
        if ((blocks[i] = open_block(patchPath, offsets[i], &files[i])) == NULL) {
            goto done;
        }
    }

    long long oldpos = 0, newpos = 0;
    while (newpos < newsize) {
        for (int i = 0; i < 3; i++) {
            if (!read_block(blocks[0], buf, 8)) {
                goto done;
            }
            ctrl[i] = offtin(buf);
        }
        if (ctrl[0] < 0 || ctrl[1] < 0 || newpos + ctrl[0] > newsize) {
            goto done;
        }
        if (!read_block(blocks[1], out + newpos, ctrl[0])) {
            goto done;
        }
        for (long long i = 0; i < ctrl[0]; i++) {
            if (oldpos + i >= 0 && oldpos + i < oldsize) {
                out[newpos + i] += old[oldpos + i];
            }
        }
        newpos += ctrl[0];
        oldpos += ctrl[0];
        if (newpos + ctrl[1] > newsize) {
            goto done;
        }
        if (!read_block(blocks[2], out + newpos, ctrl[1])) {
            goto done;
        }
        newpos += ctrl[1];
        oldpos += ctrl[2];
    }

    f = fopen(newPath, "wb");
    if (f != NULL) {
        ok = (long long) fwrite(out, 1, newsize, f) == newsize;
        ok = (fclose(f) == 0) && ok;
        if (!ok) {
            remove(newPath);
        }
    }

done:
    for (int i = 0; i < 3; i++) {
        if (blocks[i] != NULL) {
            BZ2_bzReadClose(&error, blocks[i]);
        }
        if (files[i] != NULL) {
            fclose(files[i]);
        }
    }
    free(old);
    free(out);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_galtenor_open_DownloadComponentService_upgradeByPatch(
        JNIEnv *env, jobject thiz, jstring orig, jstring oldMd5, jstring newPath, jstring newMd5,
        jstring patch, jint flag) {
    if (orig == NULL || newPath == NULL || patch == NULL) {
        return JNI_FALSE;
    }
    const char *origPath = (*env)->GetStringUTFChars(env, orig, NULL);
    const char *outPath = (*env)->GetStringUTFChars(env, newPath, NULL);
    const char *patchPath = (*env)->GetStringUTFChars(env, patch, NULL);
    int ok = apply(origPath, outPath, patchPath);
    (*env)->ReleaseStringUTFChars(env, orig, origPath);
    (*env)->ReleaseStringUTFChars(env, newPath, outPath);
    (*env)->ReleaseStringUTFChars(env, patch, patchPath);
    return ok ? JNI_TRUE : JNI_FALSE;
}
