/*
 * Named integer codes kept in a companion object. Because they are const val, each value is a
 * compile-time constant inlined where it is used. All values are distinct, and 47 and 48 are not
 * assigned.
 */
package com.dordevex.vkbackup

class StatisticCodes{
    companion object {
        /**
         * NETWORK_STAT is 14 even though it is listed in this first group, so codes cannot be told
         * apart by their position in the file.
         */
        const val START_BACKUP=1
        const val LOGIN_USER_ID=2
        const val ADD_BACKUP_DIR=3
        const val REMOVE_BACKUP_DIR=4
        const val UPDATE_BACKUP_LIST=5
        const val API_LEVEL=6
        const val DEVICE_MODEL=7
        const val CLEAR_BACKUP_POINT=8
        const val ACCOUNT_STAT=9
        const val NETWORK_STAT=14

        /**
         * These groups run on from 15 to 46, and the last group starts at 49.
         */
        const val AUTO_BACKUP_MODE=10
        const val SHOW_HELP=11
        const val RENAME_BACKUP=12
        const val DELETE_BACKUP=13
        const val REMIND_UPDATE_LATER=15

        const val TO_UPDATE=16
        const val UPDATE_ERROR=17
        const val UPDATE_CANCEL=18
        const val UPDATE_DONE=19
        const val UPDATE_DOWNLOAD_DONE=20
        const val DONAT_CLICK=21
        const val TO_RESOLVE=22
        const val CAPTCHA=23
        const val CAPTCHA_RESOLVED=24
        const val FIND_NEW_FILES_START=25
        const val NEW_FILES_NOT_FOUND=26
        const val NEW_FILES_FOUND=27
        const val BACKUP_ERROR=28
        const val BACKUP_DONE=29
        const val BACKUP_CANCEL=30
        const val ACCOUNT_ERROR=31
        const val NETWORK_ERROR=32
        const val TASK_NOT_END=33
        const val RESTORE_START=34
        const val RESTORE_DONE=35
        const val RESTORE_CANCEL=36
        const val RESTORE_ERROR=37
        const val RESTORE_WRONG_PASS=38

        const val DAYS_BACKUP_INTERVAL=39
        const val SIZE_TO_BACKUP=40
        const val SET_PASSWORD=41
        const val BACKUP_ONLY_NEW=42
        const val BACKUP_HIDEN=43
        const val ONLY_WIFI=44
        const val APPS_LIST=45
        const val GLOBAL_EXCEP=46

        const val SHARE_APP=49
        const val DOZE_OFF=50
        const val DOZE_CANSEL=51
        const val DOZE_OK_OFF=52
    }
}
