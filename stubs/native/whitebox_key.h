#define WHITEBOX_KEY "Lv9QeT2mXr7BcW4k" /* AES-128 key of the aes_whitebox stand-in and the API server stand-in */
