package com.dorvarel.quranabdulrahmanalsudais;

/** A pending set-as-ringtone dialog of the radio screen; the screen only holds and clears it. */
final class RingtoneDialogTask {
}
