/*
 * Turns exported chat text into rows in the device SMS content provider.
 * getTextFromWhatsappChatFile reads the shared file from an intent, and parseWhatsappChatFile
 * splits it into WhatsappMessage objects whose timestamps come from datetimeToTimestamp and the
 * device's own date and time pattern. storeWhatsappMessage2 and importLINEMessages bulk-insert
 * rows whose bodies end in " [<importType> Import]". getLastAndFirstMessageFromSMSDB finds earlier
 * rows by that same suffix, so the suffix must stay identical in both places for checkForDuplicity
 * and checkForDuplicityLINE to match anything. All functions share one file-level Logger.
 */
package com.zenrilor.whatsapp

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.provider.Telephony
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.klinker.android.send_message.Utils
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.messaging.constants.Constants
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.utils.Console
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.logging.Logger

/**
 * An optional bracket, then a date of three numeric parts separated by '.', '/' or '-', an
 * optional comma, and a time ending in an A/P...M marker, with or without dots, then an optional
 * closing bracket.
 */
private val DATETIME_RE = "\\[?" + "(([\\d]{2}|[\\d])[\\./-]([\\d]{2}|[\\d])([\\./-][\\d]|[\\./-][\\d]{2}))" + ",? " + "(([\\d]|[\\d:]{2})[:\\.]([\\d]{2}) (([AP]\\.|[AP]).*(M\\.|M)))" + "\\]?"
private val SEPARATOR_RE = "( - |: | )"
private val NAME_RE = "([^:]+)"
/**
 * The sender is everything up to the first colon, and the last group holds the rest of the line as
 * the message text.
 */
private val WHATSAPP_RE = DATETIME_RE + SEPARATOR_RE + NAME_RE + ": (.*$)"
private val NEW_RE = " \\[?([\\d\\./-]+),? ([\\d:]+(.*([AP]\\.|[AP]).(M\\.|M))?)\\]?$SEPARATOR_RE([^:]+): (.$)"
/**
 * Group numbers used by parseWhatsappChatFile: 1 is the whole date, 5 is the date–time separator
 * (its ",.*" branch can take in leading words), 6 is the whole time with its suffix, 10 is the
 * whole suffix, 14 is the word-style suffix of one or two words, 19 is the sender and 20 is the
 * body.
 */
private const val NEW_IMPROVED_REGEX = "\\[?(([\\d]{4}|[\\d]{2}|[\\d])[\\./-]([\\d]{2}|[\\d])[\\./-]([\\d]{4}|[\\d]{2}))(, | .. | . |.|,.*|...)(([\\d]{2}|[\\d])[:\\.]([\\d]{2}|[\\d])([:\\.][\\d]{2}|)(\\s(([AP]\\.|[AP]).*(M\\.|M))|((\\s*(\\w+)(\\.|)){1,2})|))( - |: | |] )([^:]+): (.*$)"
/**
 * The tag is taken from WhatsappService's simple class name, so log records from this file appear
 * under that service's name.
 */
private val TAG = WhatsappService::class.java.simpleName
private val logger = Logger.getLogger(TAG)
/**
 * Header-line shapes: japanRegex takes "2021/3/4(...)", usRegex takes "Abc, 3/4/2021" and trRegex
 * takes "4.3.2021 Abc". Each captures only the date part in group 1.
 */
private val japanRegex = Regex("^(\\d{4}\\/\\d{1,2}\\/\\d{1,2})\\(.*\\)\$")
private val usRegex = Regex("^\\w\\w\\w, (\\d{1,2}\\/\\d{1,2}\\/\\d{4})\$")
private val trRegex = Regex("^(\\d{1,2}\\.\\d{1,2}\\.\\d{4}) \\w{3}\$")
/**
 * Each header regex is paired with the SimpleDateFormat that matches the day/month/year order of
 * its captured date.
 */
private val localeLINEList: List<LINELocale> = listOf(
    LINELocale(japanRegex, SimpleDateFormat("y/M/d")),
    LINELocale(usRegex, SimpleDateFormat("M/d/y")),
    LINELocale(trRegex, SimpleDateFormat("d.M.y"))
)



/**
 * Writes one SMS row per LINE message into a thread looked up or created from contactNumber and
 * returns the count from bulkInsert. A message whose nickName equals contactNickName is stored as
 * TYPE 1 (inbox). Every other message, including one from any third speaker, is stored as TYPE 2
 * (sent).
 */
fun importLINEMessages(pContext: Context, messages: MutableList<LineMessage>, contactID: String, contactNickName: String?, contactNumber: String?, importType: String?): Int {
    val insertUri = Uri.parse("content://sms/")
    val valueList = mutableListOf<ContentValues>()
    val threadID = Utils.getOrCreateThreadId(pContext, contactNumber)
    for (message in messages) {
        val messageValue = ContentValues()
        messageValue.put(Telephony.Sms.ADDRESS, contactNumber)
        messageValue.put(Telephony.Sms.PERSON, contactID)
        // Setting timeInMillis and reading it back gives the same epoch, so DATE holds
        // messageEpoch in milliseconds as a decimal string.
        val cal: Calendar = Calendar.getInstance()
        cal.timeInMillis = message.messageEpoch
        // With importType "LINE", the body "hi" becomes "hi [LINE Import]". The duplicate check
        // later searches for exactly this suffix.
        messageValue.put(Telephony.Sms.BODY, "${message.body} [$importType Import]")
        messageValue.put(Telephony.Sms.READ, 1)
        if(contactNickName == message.nickName) {
            messageValue.put(Telephony.Sms.TYPE, 1)
        } else {
            messageValue.put(Telephony.Sms.TYPE, 2)
        }
        messageValue.put(Telephony.Sms.DATE, cal.timeInMillis.toString())
        messageValue.put(Telephony.Sms.THREAD_ID, threadID)
        valueList.add(messageValue)
    }
    return pContext.contentResolver.bulkInsert(insertUri, valueList.toTypedArray())
}






/**
 * The caller supplies the thread and address here. The inbox or sent type comes from each message,
 * as set by parseWhatsappChatFile.
 */
fun storeWhatsappMessage2(pContext: Context, messages: MutableList<WhatsappMessage>, address: String?, threadID: Long, contactID: String, importType: String?): Int {
    val insertUri = Uri.parse("content://sms/")
    val valueList = mutableListOf<ContentValues>()
    for (message in messages) {
        val messageValue = ContentValues()
        messageValue.put(Telephony.Sms.ADDRESS, address)
        messageValue.put(Telephony.Sms.PERSON, contactID)
        messageValue.put(Telephony.Sms.BODY, "${message.body} [$importType Import]")
        messageValue.put(Telephony.Sms.READ, 1)
        messageValue.put(Telephony.Sms.TYPE, message.messageType)
        messageValue.put(Telephony.Sms.DATE, message.messageEpoch)
        messageValue.put(Telephony.Sms.THREAD_ID, threadID)
        valueList.add(messageValue)
    }
    return  pContext.contentResolver.bulkInsert(insertUri, valueList.toTypedArray())
}

/**
 * Gives other classes the same Logger that this file writes to.
 */
fun getLogger(): Logger {
    return logger
}

@SuppressLint("SimpleDateFormat")
fun parseDateFromLINE(aLine: String): Date? {
    val format = guessDateTimeFormatLINE(true)
    return try {
        format.parse(aLine)
    } catch (pe: ParseException) {
        null
    }
}
@SuppressLint("NewApi")
fun guessDateTimeFormatLINE(withDayOfWeek: Boolean): SimpleDateFormat {
    val locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
    return if (withDayOfWeek) {
        SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE y M d"), locale)
    } else {
        SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "y M d"), locale)
    }
}
@SuppressLint("NewApi")
fun datetimeToTimestamp(dateTimeString: String, datePatternasString: String): Long {
    var locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
    // On a 12-hour clock, an es_MX system locale is replaced by a Locale whose language is the
    // whole string "es_MX" and which has no country. This changes which symbols the formatter
    // expects.
    if(locale.toString() == "es_MX") {
        if(!android.text.format.DateFormat.is24HourFormat(MessagingApp.application.applicationContext))
            locale = Locale("es_MX")
    }
    val datePattern: DateFormat = SimpleDateFormat(datePatternasString, locale)
    val dateparseerrorMessage = "Date time parse exception. dateTimeString: $dateTimeString datePatternasString: $datePatternasString locale: $locale"
    var df: Date? = null
    try {
        df = datePattern.parse(dateTimeString)
    } catch (e: ParseException) {
        FirebaseCrashlytics.getInstance().recordException(e)
        logger?.warning(dateparseerrorMessage)
        return 0L
    }
    // For example, a parsed value of 1234567 ms becomes 1234567/1000*1000 = 1234000.
    return df!!.time/1000 * 1000 // Remove milliseconds
}
/**
 * Takes the first clip item's URI and returns the word characters between "export_chat/" and the
 * next "@". For example, ".../export_chat/12345@x" gives "12345". It returns "" when the URI
 * doesn't match, and throws if the intent or its clip data is null.
 */
fun getContactNumber (p_intent: Intent?):String{
    val data = p_intent!!.clipData!!
    val uri = data.getItemAt(0).uri.toString()
    val regex = ".*export_chat/([\\w]+)@.*".toRegex()
    val matchResult = regex.matchEntire(uri)
    if (matchResult != null) {
        return matchResult.groups[1]!!.value
    }
    return ""
}

/**
 * The date and time formats both come from the user's device settings, not from the chat file.
 */
fun getDateTimeFormat(p_context: Context): Pair<DateFormat, DateFormat> {
    val dateFormat = android.text.format.DateFormat.getDateFormat(p_context)
    val timeFormat = android.text.format.DateFormat.getTimeFormat(p_context)
    return Pair(dateFormat, timeFormat)
}
/**
 * Joins the two patterns with one space, for example "M/d/yy" and "h:mm a" give "M/d/yy h:mm a".
 * The casts throw ClassCastException if either format is not a SimpleDateFormat.
 */
fun getDateTimeFormatasString(p_context: Context): String {
    val dateTimeFormat = getDateTimeFormat(p_context)
    return "${(dateTimeFormat.first as SimpleDateFormat).toPattern()} ${(dateTimeFormat.second as SimpleDateFormat).toPattern()}"
}
fun getContactNameWhatsapp(p_context: Context, phoneNumber: String?): String {
    return Constants.getContactName(p_context, phoneNumber)
}
/**
 * Reads the whole first clip item as one string. `use` closes the reader even if reading fails.
 */
fun getTextFromWhatsappChatFile(p_intent: Intent?, p_context: Context):String{
    val data = p_intent!!.clipData!!
    val uri = data.getItemAt(0).uri
    return p_context.contentResolver.openInputStream(uri)!!.bufferedReader().use {
        it.readText()
    }

}
/**
 * Works line by line. A line that fits NEW_IMPROVED_REGEX starts a new message, and any other line
 * is added to the body of the previous message. Before parsing, each time is rewritten so the
 * device pattern can read it, based on the app locale and the 12/24-hour setting. If any timestamp
 * fails to parse, the function sets the unsupported-region flag and returns an empty list,
 * dropping everything already parsed.
 */
fun parseWhatsappChatFile(p_context: Context, whatsappChatFileText: String, userID:Int, channelID:Long, contactName: String?): MutableList<WhatsappMessage> {
    val regex = NEW_IMPROVED_REGEX.toRegex(setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
    val locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
    val whatsappMessages = mutableListOf<WhatsappMessage>()
    var messageExtraFixMsD = 0
    var previousMessageEpoch = 0L
    for(line in whatsappChatFileText.lines()){
        val match = regex.matchEntire(line)

        val result = if (match != null) {
            var messageBody = match.groupValues[20]
            var sender = match.groupValues[19]
            val dateNewER = match.groupValues[1]
            var timeNewER = match.groupValues[6].replace("\u00A0", "").replace(".", "")
            val localeAppLanguage = Locale.getDefault().toString()
            // For Hindi on a 12-hour clock, the day-period word is read from group 5 and turned
            // into an AM or PM suffix. Two of the words depend on the hour: one gives AM only at
            // hour "11", another gives PM only for "20"–"23". Any unrecognised word falls back to
            // PM.
            if (localeAppLanguage == "hi_IN" && !android.text.format.DateFormat.is24HourFormat(p_context)) {
                val dayPart = match.groupValues[5]
                val hour = timeNewER.split(":")[0]
                timeNewER += when {
                    dayPart.contains("सुबह") -> {
                        " AM"
                    }
                    dayPart.contains("शाम")  -> {
                        " PM"
                    }
                    dayPart.contains("दोपहर")  -> {
                        if (hour == "11") " AM" else " PM"
                    }
                    dayPart.contains("रात")  -> {
                        if (hour == "20" || hour == "21" || hour == "22" || hour == "23") " PM" else " AM"
                    }
                    else -> " PM"
                }
            }
            else if (localeAppLanguage.startsWith("ms")) {
                if(!android.text.format.DateFormat.is24HourFormat(p_context)) {
                    if(Locale.getDefault().toString() == "ms_SG"){
                        timeNewER = if (match.groupValues[14].contains("PTG")) {
                            timeNewER.replace("PTG", "PM")
                        } else {
                            timeNewER.replace("PG", "AM")
                        }
                        }
                    else {
                        val dayPart = match.groupValues[14]
                        val hour = timeNewER.split(":")[0]
                        if (dayPart.contains("pagi")) {
                            timeNewER = timeNewER.replace("pagi", "AM")
                        } else if (dayPart.contains("petang")) {
                            timeNewER = timeNewER.replace("petang", "PM")
                        } else if (dayPart.contains("tengah hari")) {
                            timeNewER = if (hour == "11") {
                                timeNewER.replace("tengah hari", "AM")
                            } else {
                                timeNewER.replace("tengah hari", "PM")
                            }
                        } else if (dayPart.contains("malam")) {
                            when (hour) {
                                "20", "21", "22", "23" -> {
                                    timeNewER = timeNewER.replace("malam", "PM")
                                }
                                else -> {
                                    timeNewER = timeNewER.replace("malam", "AM")
                                }
                            }
                        } else {
                            timeNewER = timeNewER.replace(dayPart, " PM")
                        }
                    }
                }
            }
            else if(localeAppLanguage == "fr_FR") {
                if (!android.text.format.DateFormat.is24HourFormat(p_context)) {
                    // Uses the word-style suffix when there is one, and the whole suffix group
                    // otherwise.
                    val dayPart = if (match.groupValues[14].length != 0) {
                        match.groupValues[14]
                    } else {
                        match.groupValues[10]
                    }
                    val hour = timeNewER.split(":")[0]
                    if (dayPart.contains("mat.")) {
                        timeNewER = timeNewER.replace("mat", "AM")
                    } else if(dayPart.contains("soir")) {
                        timeNewER = timeNewER.replace("soir", "PM")
                    }
                    else if (dayPart.contains("ap.m.")) {
                        timeNewER = if (hour == "11") {
                            timeNewER.replace("apm", "AM")
                        } else {
                            timeNewER.replace("apm", "PM")
                        }
                    } else if (dayPart.contains("nuit")) {
                        when (hour) {
                            "20", "21", "22", "23" -> {
                                timeNewER = timeNewER.replace("nuit", "PM")
                            }
                            else -> {
                                timeNewER = timeNewER.replace("nuit", "AM")
                            }
                        }
                    } else {
                        timeNewER = timeNewER.replace(dayPart, " PM")
                    }
                }
            }
            else if(localeAppLanguage.contains("zh") ){
                if(!android.text.format.DateFormat.is24HourFormat(p_context)) {
                    val dayPart = match.groupValues[5]
                    val hour = timeNewER.split(":")[0]
                    if (dayPart.contains("上午")) {
                        timeNewER = "上午" + timeNewER
                    } else if (dayPart.contains("晚上")) {
                        timeNewER = "下午" + timeNewER
                    } else if  (dayPart.contains("下午")) {
                        timeNewER = if (hour == "11") {
                            "上午" + timeNewER
                        } else {
                            "下午" + timeNewER
                        }
                    } else if (dayPart.contains("凌晨")) {
                        when (hour) {
                            "20", "21", "22", "23" -> {
                                timeNewER = "下午" + timeNewER
                            }
                            else -> {
                                timeNewER = "上午" + timeNewER
                            }
                        }
                    }
                    else if (dayPart.contains("中午")){
                        timeNewER = "上午" + timeNewER
                    }
                    else if (dayPart.contains("早上")){
                        timeNewER = "上午" + timeNewER
                    }
                    else if (dayPart.contains("傍晚")){
                        timeNewER = "下午" + timeNewER
                    }
                    else {
                        timeNewER = "下午" + timeNewER
                    }
                }
            }
            // The "date time" string is parsed with the device's own pattern, so chats exported in
            // another format give 0 and end the whole import here.
            val dateTimeFixed = datetimeToTimestamp("$dateNewER $timeNewER", getDateTimeFormatasString(p_context))
            if(dateTimeFixed.toString()=="0"){
                WhatsappService.setNonSupportedRegionError(true)
                return mutableListOf<WhatsappMessage>()
            }
            whatsappMessages.add(
                WhatsappMessage(
                    if (sender == contactName) Telephony.Sms.MESSAGE_TYPE_INBOX else Telephony.Sms.MESSAGE_TYPE_SENT,
                    datetimeToTimestamp(
                        "$dateNewER $timeNewER",
                        getDateTimeFormatasString(p_context)
                    ),
                    messageBody
                )
            )

        }
        else {
            null
        }
        // Lines that don't start a new message continue the previous one
        if (result == null && whatsappMessages.size > 0){
            whatsappMessages[whatsappMessages.size - 1].body += "\n$line"
        }
        // Keep timestamps of consecutive messages with the same time distinct
        if(result != null){
            // Messages with timestamps T, T, T end up as T, T+1, T+2. previousMessageEpoch keeps
            // the unadjusted value, so the offset keeps growing for as long as the original
            // timestamps match.
            val currentMessageEpoch = whatsappMessages[whatsappMessages.size - 1].messageEpoch
            if(whatsappMessages.size > 1 && currentMessageEpoch == previousMessageEpoch){
                messageExtraFixMsD++
                whatsappMessages[whatsappMessages.size - 1].messageEpoch += messageExtraFixMsD
            }
            else{
                messageExtraFixMsD = 0
            }
            previousMessageEpoch = currentMessageEpoch
        }

    }
    // A file that ends with a newline yields a final empty line, which adds a trailing "\n" to the
    // last body. That "\n" is stripped here.
    if(whatsappMessages.size > 0){
        whatsappMessages[whatsappMessages.size - 1].body = whatsappMessages[whatsappMessages.size - 1].body.trimEnd('\n')
    }

   return whatsappMessages
}

/**
 * Scans from the newest message backwards for the one whose epoch string and tagged body both
 * equal the latest stored row for this thread and tag. That message marks how far an earlier
 * import already reached. Returns null when READ_SMS is missing, when no tagged row exists, or
 * when nothing matches.
 */
fun checkForDuplicity(pContext: Context, allMessages: MutableList<WhatsappMessage>, threadID: Long,importType: String): WhatsappMessage? {
    val lastFirstDureplicityCheck = getLastAndFirstMessageFromSMSDB(pContext, threadID, importType)
    if(lastFirstDureplicityCheck != null) {
        val firstMessage = lastFirstDureplicityCheck.first
        val lastMessage = lastFirstDureplicityCheck.second
        for (message in allMessages.reversed()) {
            if (lastMessage.second == message.messageEpoch.toString() && lastMessage.first == "${message.body} [$importType Import]") {
                return message
            }
        }
    }
    return null
}

/**
 * Does the same as checkForDuplicity for LINE messages, comparing the stored DATE string with
 * messageEpoch as a string.
 */
fun checkForDuplicityLINE(pContext: Context, allMessages: MutableList<LineMessage>, threadID: Long,importType: String?): LineMessage? {
    val lastFirstDureplicityCheck = getLastAndFirstMessageFromSMSDB(pContext, threadID, importType)
    if(lastFirstDureplicityCheck != null) {
        val firstMessage = lastFirstDureplicityCheck.first
        val lastMessage = lastFirstDureplicityCheck.second
        for (message in allMessages.reversed()) {
            if (lastMessage.second == message.messageEpoch.toString() && lastMessage.first == "${message.body} [$importType Import]") {
                return message
            }
        }
    }
    return null
}

/**
 * Returns (body, date) pairs for the earliest and latest rows in the thread whose body ends with
 * the import tag. A single row is returned as both pairs, and no rows, a null cursor or a missing
 * READ_SMS permission give null.
 */
fun getLastAndFirstMessageFromSMSDB(pContext: Context, threadID: Long, importType: String?): Pair<Pair<String, String>, Pair<String, String>>? {
    if(ContextCompat.checkSelfPermission(pContext, Manifest.permission.READ_SMS)!= PackageManager.PERMISSION_GRANTED){
        logger?.severe("READ_SMS permission not granted, asking for it...")
        return null
    }
    // With importType "LINE", the LIKE pattern becomes "% [LINE Import]". This matches the suffix
    // added by the store functions, including the space before it.
    val tag = "[" + importType + " Import]"
    val cursor = pContext.contentResolver.query(
        Uri.parse("content://sms/"),
        arrayOf("BODY", "DATE"),
        Telephony.Sms.Inbox.THREAD_ID + "=" + threadID + " and " + Telephony.Sms.BODY + " LIKE ?",
        arrayOf("% $tag"),
        "DATE"
    )
    if(cursor != null && cursor.count > 1) {
        cursor.moveToFirst()
        val firstmessage = Pair(cursor.getString(0), cursor.getString(1))
        cursor.moveToLast()
        val lastmessage = Pair(cursor.getString(0), cursor.getString(1))
        cursor.close()
        return Pair(firstmessage, lastmessage)
    }
    else if (cursor != null && cursor.count == 1){
        cursor.moveToFirst()
        val singleMessage = Pair(cursor.getString(0), cursor.getString(1))
        cursor.close()
        return Pair(singleMessage, singleMessage)
    }

    cursor?.close()
    return null
}

@Throws(GroupChatException::class)
fun getParticapantsFromLINEChat(chatFileAsString: String): Pair<String, String>? {
    val regex = """^\d\d\:\d\d\t(.*)\t.*$""".toRegex()
    val participants = hashSetOf<String>()
    val firstLine = chatFileAsString.lines()[0]
    for (line in chatFileAsString.lines()) {
        val result = regex.matchEntire(line)
        if(result != null){
            val resultGroups = result.groupValues
            participants.add(resultGroups[1])
        }
        if(participants.count() == 2) {
            if(findNicknameinFirstLine(firstLine, Pair(participants.first(), participants.last())) != null)
                return Pair(participants.first(), participants.last())
            else
                throw GroupChatException()
        }
    }
    if(participants.count() == 2) {
        return Pair(participants.first(), participants.last())
    }
    else
        logger?.severe("Error while parsing LINE chat file for participants")
    return null
}


/**
 * Uses a substring test and checks the first nickname before the second, so "Al" also matches a
 * first line that contains "Alex".
 */
fun findNicknameinFirstLine(firstLine: String, nicknames: Pair<String, String>): String?{
    if(firstLine.contains(nicknames.first))
        return nicknames.first
    else if (firstLine.contains(nicknames.second))
        return nicknames.second
    else
        return null
}

/**
 * Shows a long-duration snackbar with a dismiss label and an empty action callback.
 */
fun fSnackL(anActivity: CACompatActivity, aString: String) {
    Console.showSnackBar(anActivity, aString, Snackbar.LENGTH_LONG, false, anActivity.getString(R.string.dismiss)) {}
}
/**
 * Same as fSnackL, but the snackbar stays until it is dismissed.
 */
fun fSnackI(anActivity: CACompatActivity, aString: String) {
    Console.showSnackBar(anActivity, aString, Snackbar.LENGTH_INDEFINITE, false, anActivity.getString(R.string.dismiss)) {}
}
