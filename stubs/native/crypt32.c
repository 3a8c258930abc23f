/*
 * Stand-in for the Windows Crypt32 library (DPAPI) on Linux, built as libCrypt32.so and found
 * through -Djna.library.path. CryptProtectData seals data with AES-256-GCM under a key that only
 * this user on this machine can make: an HMAC of /etc/machine-id under a random secret kept in the
 * user's home (~/.healthtalk-dpapi-stub, mode 0600). CryptUnprotectData opens what it sealed; any
 * other input fails with ERROR_INVALID_DATA, set through the kernel32 stand-in's SetLastError.
 * Output buffers are malloc'ed, as LocalAlloc'ed ones are on Windows (LocalFree frees them).
 */
#include <fcntl.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

typedef struct { uint32_t cbData; unsigned char *pbData; } DATA_BLOB;

void SetLastError(uint32_t code);

#define ERROR_INVALID_DATA 13
#define ERROR_INVALID_PARAMETER 87
static const unsigned char MAGIC[8] = {'H', 'T', 'D', 'P', 'A', 'P', 'I', '1'};
enum { IV_LEN = 12, TAG_LEN = 16, HEADER_LEN = 8 + IV_LEN + TAG_LEN };

static int read_all(const char *path, unsigned char *buffer, size_t size, size_t *read_size) {
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    *read_size = fread(buffer, 1, size, f);
    fclose(f);
    return 1;
}

/* The user's secret, made on first use, readable by this user alone. */
static int user_secret(unsigned char secret[32]) {
    const char *home = getenv("HOME");
    if (!home) return 0;
    char path[4096];
    snprintf(path, sizeof path, "%s/.healthtalk-dpapi-stub", home);
    size_t n = 0;
    if (read_all(path, secret, 32, &n) && n == 32) return 1;
    if (RAND_bytes(secret, 32) != 1) return 0;
    int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
    if (fd < 0) return 0;
    int ok = write(fd, secret, 32) == 32;
    close(fd);
    return ok;
}

static int machine_key(unsigned char key[32]) {
    unsigned char secret[32], machine[256];
    size_t n = 0;
    if (!user_secret(secret)) return 0;
    if (!read_all("/etc/machine-id", machine, sizeof machine, &n)) n = 0;
    unsigned int key_len = 0;
    return HMAC(EVP_sha256(), secret, 32, machine, n, key, &key_len) != NULL && key_len == 32;
}

static int gcm(int encrypt, const unsigned char *key, const unsigned char *iv, const unsigned char *in,
                 int in_len, unsigned char *out, unsigned char *tag) {
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int len = 0, final_len = 0, ok = ctx != NULL;
    ok = ok && EVP_CipherInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, iv, encrypt) == 1;
    ok = ok && EVP_CipherUpdate(ctx, out, &len, in, in_len) == 1;
    if (ok && !encrypt) ok = EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, tag) == 1;
    ok = ok && EVP_CipherFinal_ex(ctx, out + len, &final_len) == 1;
    if (ok && encrypt) ok = EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, tag) == 1;
    EVP_CIPHER_CTX_free(ctx);
    return ok;
}

int CryptProtectData(DATA_BLOB *in, const void *description, DATA_BLOB *entropy, void *reserved,
                     void *prompt, uint32_t flags, DATA_BLOB *out) {
    (void) description; (void) entropy; (void) reserved; (void) prompt; (void) flags;
    unsigned char key[32];
    if (!in || !out || (in->cbData && !in->pbData)) { SetLastError(ERROR_INVALID_PARAMETER); return 0; }
    if (!machine_key(key)) { SetLastError(ERROR_INVALID_DATA); return 0; }
    unsigned char *sealed = malloc(HEADER_LEN + in->cbData + 1);
    if (!sealed) { SetLastError(ERROR_INVALID_DATA); return 0; }
    memcpy(sealed, MAGIC, 8);
    unsigned char *iv = sealed + 8, *tag = iv + IV_LEN, *body = tag + TAG_LEN;
    if (RAND_bytes(iv, IV_LEN) != 1 || !gcm(1, key, iv, in->pbData, (int) in->cbData, body, tag)) {
        free(sealed);
        SetLastError(ERROR_INVALID_DATA);
        return 0;
    }
    out->cbData = HEADER_LEN + in->cbData;
    out->pbData = sealed;
    return 1;
}

int CryptUnprotectData(DATA_BLOB *in, void *description, DATA_BLOB *entropy, void *reserved,
                       void *prompt, uint32_t flags, DATA_BLOB *out) {
    (void) description; (void) entropy; (void) reserved; (void) prompt; (void) flags;
    unsigned char key[32];
    if (!in || !out || !in->pbData) { SetLastError(ERROR_INVALID_PARAMETER); return 0; }
    if (in->cbData < HEADER_LEN || memcmp(in->pbData, MAGIC, 8) != 0 || !machine_key(key)) {
        SetLastError(ERROR_INVALID_DATA);
        return 0;
    }
    uint32_t length = in->cbData - HEADER_LEN;
    unsigned char *plain = malloc(length + 1);
    const unsigned char *iv = in->pbData + 8;
    if (!plain || !gcm(0, key, iv, iv + IV_LEN + TAG_LEN, (int) length, plain, (unsigned char *) iv + IV_LEN)) {
        free(plain);
        SetLastError(ERROR_INVALID_DATA);
        return 0;
    }
    out->cbData = length;
    out->pbData = plain;
    return 1;
}
