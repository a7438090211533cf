/*
 * Shows one chat, loaded by the id passed in the starting intent, and keeps it current by
 * refetching it once a minute and after every send. Text goes to the server as a Message. Camera,
 * gallery, document and GIF picks go as a ChatAttachment: files as base64, GIFs as a URL. File
 * downloads from messages go through the system DownloadManager, and a broadcast receiver reports
 * when the tracked download finishes. Boolean flags let only one fetch, text send, attachment send
 * and download run at a time; a call made while one is running is dropped, not queued. onCreate
 * must register the receiver and read the chat id before the first load and the polling start, and
 * onDestroy undoes both.
 */
package pt.norvatra.companyplus.activities.chat

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.format.DateFormat
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.GPHContentType
import com.giphy.sdk.ui.GPHSettings
import com.giphy.sdk.ui.Giphy
import com.giphy.sdk.ui.themes.GPHTheme
import com.giphy.sdk.ui.themes.GridType
import com.giphy.sdk.ui.views.GiphyDialogFragment
import com.google.gson.Gson
import pt.norvatra.companyplus.CompanyPlus
import pt.norvatra.companyplus.R
import pt.norvatra.companyplus.activities.BaseActivity
import pt.norvatra.companyplus.adapters.MessageAdapterListener
import pt.norvatra.companyplus.adapters.MessagesAdapterV2
import pt.norvatra.companyplus.helpers.FileUtils
import pt.norvatra.companyplus.helpers.enums.ChatAttachment
import pt.norvatra.companyplus.helpers.enums.ChatAttachmentType
import pt.norvatra.companyplus.helpers.enums.ChatState
import pt.norvatra.companyplus.helpers.enums.PermissionType
import pt.norvatra.companyplus.helpers.utils
import pt.norvatra.companyplus.helpers.views.CAppBarView
import pt.norvatra.companyplus.helpers.views.CChatInputView
import pt.norvatra.companyplus.toast
import pt.norvatra.companyplus.ws.ApiUtils
import pt.norvatra.companyplus.ws.model.StatusResponse
import pt.norvatra.companyplus.ws.model.chat.Chat
import pt.norvatra.companyplus.ws.model.chat.ChatResponse
import pt.norvatra.companyplus.ws.model.chat.ChatType
import pt.norvatra.companyplus.ws.model.chat.Member
import pt.norvatra.companyplus.ws.model.chat.Message
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.Locale

@SuppressLint("LogNotTimber")
class ChatActivity : BaseActivity(), MessageAdapterListener, GiphyDialogFragment.GiphyDialogListener, CChatInputView.CChatInputViewListener {

  private var senderId: Int = 0
  /**
   * True from the moment getChat enqueues a request until either callback runs, so overlapping
   * polls and pull-to-refresh calls are skipped.
   */
  private var gettingChat: Boolean = false
  private var sendingMsg: Boolean = false
  /**
   * Set when a download is enqueued and cleared by the completion receiver or by an exception, so
   * only one download is tracked at a time.
   */
  private var isDownloading: Boolean = false
  lateinit var appBarView: CAppBarView
  var giphyDialogFragment: GiphyDialogFragment? = null
  lateinit var chatInput: CChatInputView
  /**
   * Temporary file the camera app writes into; the TAKE_PHOTO branch of onActivityResult reads it
   * back.
   */
  private var mCameraFile: File? = null
  private var isCameraBtnClicked: Boolean = false
  private var isSendingAttachment: Boolean = false
  private var pickedImgUri: Uri? = null
  lateinit var refresh: SwipeRefreshLayout
  lateinit var recyclerView: RecyclerView

  /**
   * Obtained on the first download click and reused after that.
   */
  private var downloader: DownloadManager? = null
  /**
   * Id returned by enqueue; the completion receiver ignores broadcasts whose id differs.
   */
  private var downloadID: Long? = null
  /**
   * Message whose list item is refreshed when the download completes; cleared afterwards.
   */
  private var chatMessageId: Int? = null
  private var downloadFileName: String = ""

  /**
   * Latest chat from the server; getChatType and displayMessages read it.
   */
  private var mChat: Chat? = null
  private var chatId: String = ""
  private var chatMembers: ArrayList<Member>? = null

  /**
   * Created on the main looper by startChatRunnable; onDestroy uses it to stop the polling.
   */
  private var handler: Handler? = null

  // Reloads the chat periodically
  private val runnable: Runnable = object : Runnable {
    // Fetches first, then reschedules itself RUNNABLE_TIME_DELAY (60 000 ms) later, so polling
    // runs until its callbacks are removed.
    override fun run() {
      getChat()
      handler?.postDelayed(this, RUNNABLE_TIME_DELAY)
    }
  }

  /**
   * Returns true only when the file is non-null, exists and passes the size check. On refusal it
   * hides the keyboard and shows a snackbar: the size message if the size check failed, otherwise
   * the generic send error.
   */
  private fun canSendFile(file: File?, maxMsFileSize: Int? = null): Boolean {
    var message = getString(R.string.send_attachment_error2)
    var canSendFile = file != null && file.exists()

    if (!utils.isFileSizePermittedToShare(file, acceptedMaxSize = maxMsFileSize)) {
      canSendFile = false
      // The limit is shown in whole MB: 25 * 1024 * 1024 / (1024 * 1024) gives 25, and with no
      // limit passed the text says 5.
      message = String.format(getString(R.string.attachment_file_size_error), maxMsFileSize?.div(1024 * 1024) ?: 5)
    }

    if (!canSendFile) {
      utils.hideKeyboard(this)

      if (message.isNotEmpty()) {
        utils.snack(this, message)?.show()
      }
    }

    return canSendFile
  }

  /**
   * Draws nothing when the chat has no messages, so the input, title and refresh spinner are then
   * left as they were. getChat assigns mChat before calling this, so mChat and chat are the same
   * object here.
   */
  private fun displayMessages(chat: Chat) {
    if (mChat?.messages?.isNotEmpty() == true) {
      chatMembers = (chat.members as ArrayList<Member>?)
      val isChatValid = isChatValid(chat)

      // The input is hidden unless the logged user's side of the chat is ACTIVE (see isChatValid).
      chatInput.visibility = if (isChatValid) View.VISIBLE else View.GONE

      if (chat.title.isNullOrEmpty().not()) {
        updateTitleText(chat.title)
      }

      // A new layout manager and adapter are built on every call, so each poll redraws the whole
      // list; stackFromEnd keeps the newest messages at the bottom.
      recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false).also { it.stackFromEnd = true }
      recyclerView.itemAnimator = DefaultItemAnimator()
      recyclerView.adapter = MessagesAdapterV2(chat.messages!!, chatMembers ?: arrayListOf(), this, getChatType())
      // Safe index because the list was checked non-empty above: with 10 messages it scrolls to
      // position 9.
      recyclerView.smoothScrollToPosition(chat.messages!!.size - 1)

      // The pull-to-refresh listener is attached only here, so it exists only once a non-empty
      // chat has been shown; the spinner is stopped after a redraw.
      refresh.apply {
        setColorSchemeColors(CompanyPlus.instance.primaryColor)
        setOnRefreshListener { getChat() }

        if (isRefreshing) {
          isRefreshing = false
        }
      }
    }
  }

  /**
   * Sender id comes from the logged user's id, falling back to "0"; toInt throws if the id is not
   * numeric. The time is local, with a 24-hour clock, in the PATTERN_DATE_AND_TIME format.
   */
  private fun buildChatMessage(msg: String): Message {
    val id = CompanyPlus.instance.baseUserDetails?.id ?: "0"
    val senderUID = id.toInt()
    val time = DateFormat.format(PATTERN_DATE_AND_TIME, Calendar.getInstance().time).toString()
    return Message(senderUId = senderUID, time = time, remark = msg)
  }

  /**
   * Does nothing while chatId is empty or a fetch is already running. A valid response replaces
   * mChat and redraws; otherwise the server's status message is toasted if it has one.
   */
  private fun getChat() {
    if (chatId.isNotEmpty() && gettingChat.not()) {
      gettingChat = true

      ApiUtils.get()?.getChat(chatId)?.enqueue(object : Callback<ChatResponse> {
        override fun onFailure(call: Call<ChatResponse>, t: Throwable) {
          t.printStackTrace()
          gettingChat = false
        }

        override fun onResponse(call: Call<ChatResponse>, response: Response<ChatResponse>) {
          try {
            if (utils.isValidResponse(response)) {
              mChat = response.body()?.data?.chat

              mChat?.let {
                displayMessages(it)
              }
            } else {
              val msg = Gson().fromJson(response.errorBody()?.string(), StatusResponse::class.java).status?.message ?: ""

              if (msg.isNotEmpty()) {
                toast(msg)
              }
            }
          } catch (e: Exception) {
            e.printStackTrace()
          }

          // Reached after success, error or a caught exception, so the next poll is not blocked.
          gettingChat = false
        }
      })
    }
  }

  /**
   * More than two members gives GROUP_CHAT; two or fewer, including a missing count read as 0,
   * gives DIRECT_CHAT. For example, 3 maps to group and 2 to direct.
   */
  private fun getChatType(): ChatType {
    val parsedTotalMembers = mChat?.total_members?.toInt() ?: 0
    return when {
      parsedTotalMembers > 2 -> ChatType.GROUP_CHAT
      parsedTotalMembers <= 2 -> ChatType.DIRECT_CHAT
      else -> ChatType.UNKNOWN
    }
  }

  /**
   * Picks the state of the logged user's side: sender_state when the user is the sender,
   * receiver_state otherwise. The chat is valid only when that state, upper-cased, is ACTIVE. A
   * missing user id or an empty state on either side gives false. A state name outside ChatState
   * makes valueOf throw, and getChat's catch then skips the redraw.
   */
  private fun isChatValid(chat: Chat): Boolean {
    val senderState: String? = chat.sender_state
    val receiverState: String? = chat.receiver_state
    val loggedUserID: Int? = CompanyPlus.instance.baseUserDetails?.id?.toInt()
    var isChatValid = false

    if (loggedUserID != null && senderState.isNullOrEmpty().not() && receiverState.isNullOrEmpty().not()) {
      // Example: sender_uid "12", logged user 12 and sender_state "active" give ACTIVE, so the
      // input stays visible.
      isChatValid = when (chat.sender_uid?.toIntOrNull() == loggedUserID) {
        true -> ChatState.valueOf(senderState!!.uppercase(Locale.ROOT)) == ChatState.ACTIVE
        false -> ChatState.valueOf(receiverState!!.uppercase(Locale.ROOT)) == ChatState.ACTIVE
      }
    }

    return isChatValid
  }

  /**
   * Runs only if some app can handle the capture intent. The photo goes to a temporary .png named
   * after the current epoch milliseconds and is shared through the FileProvider authority
   * "<package>.provider". The result comes back to onActivityResult under TAKE_PHOTO_REQUEST_CODE.
   */
  private fun openCamera() {
    try {
      Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
        takePictureIntent.resolveActivity(packageManager)?.also {
          // Create the File where the photo should go
          val photoFile: File? = try {
            utils.createAppTemporaryFile("${Date().time}", ".png", this)
          } catch (e: IOException) {
            // Error occurred while creating the File
            isCameraBtnClicked = false
            null
          }

          // Assigned even when null, so a failed file creation also clears the previous capture
          // file.
          mCameraFile = photoFile
          // Continue only if the File was successfully created
          photoFile?.also {
            val photoURI: Uri = FileProvider.getUriForFile(
              this,
              "$packageName.provider",
              it
            )

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST_CODE)
          }
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Accepts any MIME type; the result arrives under DOCUMENT_REQUEST_CODE.
   */
  private fun openDocument() {
    Intent(Intent.ACTION_GET_CONTENT).also { documentsIntent ->
      documentsIntent.type = "*/*"
      startActivityForResult(documentsIntent, DOCUMENT_REQUEST_CODE)
    }
  }

  private fun openGallery() {
    Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).also { galleryIntent ->
      galleryIntent.type = "image/* video/*"
      startActivityForResult(galleryIntent, GALLERY_PICKER_REQUEST_CODE)
    }
  }

  /**
   * The dialog is kept so sendChatAttachment can dismiss it once the upload gets a response.
   */
  private fun openGifFragment() {
    giphyDialogFragment = GiphyDialogFragment.newInstance(GPHSettings(GridType.waterfall, GPHTheme.Light)).also {
      it.show(supportFragmentManager, "giphy_dialog")
    }
  }

  /**
   * Only one upload at a time; later calls are dropped while one is in flight. A success or a
   * network failure refetches the chat. An HTTP error shows the server's message, or a generic one
   * if the server gave none. The GIF dialog is dismissed only in onResponse, so after a network
   * failure it stays open.
   */
  @SuppressLint("LongLogTag")
  private fun sendChatAttachment(payload: ChatAttachment) {
    if (isSendingAttachment) {
      return
    }

    isSendingAttachment = true

    ApiUtils.get()?.sendChatAttachment(chatId, payload)?.enqueue(object : Callback<StatusResponse> {
      override fun onFailure(call: Call<StatusResponse>, t: Throwable) {
        t.printStackTrace()
        isSendingAttachment = false
        getChat()
      }

      override fun onResponse(call: Call<StatusResponse>, response: Response<StatusResponse>) {
        try {
          if (response.isSuccessful) {
            getChat()
          } else {
            val msg = Gson().fromJson(response.errorBody()?.string(), StatusResponse::class.java).status?.message
              ?: getString(R.string.send_attachment_error)
            utils.snack(this@ChatActivity, msg)?.show()
          }
        } catch (e: Exception) {
          e.printStackTrace()
        }

        giphyDialogFragment?.dismiss()
        giphyDialogFragment = null
        isSendingAttachment = false
      }
    })
  }

  /**
   * Empty text is ignored, and so is any send made while one is pending. On success the chat is
   * refetched to show the new message.
   */
  private fun sendMessage(msg: String) {
    if (sendingMsg || msg.isEmpty()) {
      return
    }

    sendingMsg = true

    ApiUtils.get()?.sendMsg(chatId, buildChatMessage(msg))?.enqueue(object : Callback<StatusResponse> {
      override fun onFailure(call: Call<StatusResponse>, t: Throwable) {
        t.printStackTrace()
        sendingMsg = false
        senderId = -1
      }

      override fun onResponse(call: Call<StatusResponse>, response: Response<StatusResponse>) {
        try {
          if (utils.isValidResponse(response)) {
            getChat()
          } else {
            var msg = getString(R.string.send_message_error)

            // The server's own message is used only when isInvalidResponse is true; every other
            // failure shows the generic send error.
            if (utils.isInvalidResponse(response)) {
              msg = Gson().fromJson(response.errorBody()?.string(), StatusResponse::class.java).status?.message
                ?: getString(R.string.send_message_error)
            }

            toast(msg)
          }
        } catch (e: Exception) {
          e.printStackTrace()
        }

        sendingMsg = false
        senderId = -1
      }
    })
  }

  /**
   * The first scheduled run is one minute after start; onCreate loads the chat directly for the
   * first display.
   */
  private fun startChatRunnable() {
    handler = Handler(mainLooper).also {
      it.postDelayed(runnable, RUNNABLE_TIME_DELAY)
    }
  }

  private fun updateTitleText(userName: String?) {
    appBarView.tvTitle.text = userName
  }

  override fun didSearchTerm(term: String) {}

  /**
   * Each branch builds at most one attachment from the picked or captured file, and a single
   * upload is started at the end. A cancelled pick or a refused file leaves attachment null, so
   * nothing is sent.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    var attachment: ChatAttachment? = null

    when (requestCode) {
      GALLERY_PICKER_REQUEST_CODE -> {
        if (resultCode == Activity.RESULT_OK && data != null) {

          // This return leaves the whole method when the picked URI cannot be turned into a path.
          val pickedImgFilePath = data.data?.let { FileUtils.getPath(it, this) } ?: return
          val pickedFile = File(pickedImgFilePath)
          val mimeType = pickedFile.extension.lowercase(Locale.ROOT)
          // The type is chosen from the file extension, not from a MIME type.
          val attachmentType = ChatAttachmentType.Companion.valueOfStr(mimeType)
          var fileToSend: File? = null
          var maxMsFileSize: Int? = null

          if (attachmentType == ChatAttachmentType.IMAGE) {
            // Images are re-encoded by processImage and get the default size limit; anything else
            // is sent as picked.
            fileToSend = utils.processImage(this, pickedFile, fileName = pickedFile.nameWithoutExtension)
          } else {
            // 25 * 1024 * 1024 = 26 214 400 bytes.
            maxMsFileSize = 25 * 1024 * 1024
            //Max video size is 25 MB
            fileToSend = pickedFile
          }

          if (canSendFile(fileToSend, maxMsFileSize)) {
            // canSendFile returned true, so fileToSend is non-null here.
            val base64 = utils.convertFileToBase64(fileToSend!!)
            val name = fileToSend.name
            attachment = ChatAttachment(fileToSend.extension.lowercase(Locale.ROOT), name, base64)
          }
        }
      }
      TAKE_PHOTO_REQUEST_CODE -> {
        if (resultCode == Activity.RESULT_OK) {
          if (mCameraFile != null) {
            // The bytes sent come from the processed file, but the type and name come from the
            // original temporary file.
            val file = utils.processImage(this, mCameraFile!!, mCameraFile!!.nameWithoutExtension)

            if (canSendFile(file)) {
              val mime = mCameraFile?.let { it.extension } ?: ""
              val name = mCameraFile?.name ?: ""
              val base64 = utils.convertFileToBase64(file!!)
              attachment = ChatAttachment(mime, name, base64)
            }
          }
        }

        // Reset whether or not the capture succeeded.
        isCameraBtnClicked = false
      }
      IMAGE_PICKER_REQUEST_CODE -> {
        if (resultCode == Activity.RESULT_OK) {
          try {
            // Resolves the URI to a file path through the MediaStore DATA column of the first row,
            // then processes it like a gallery image.
            pickedImgUri = data!!.data
            val filePath = arrayOf(MediaStore.Images.Media.DATA)
            val c: Cursor? = pickedImgUri?.let { contentResolver?.query(it, filePath, null, null, null) }
            var imagePath: String? = null

            if (c != null) {
              c.moveToFirst()
              val columnIndex: Int = c.getColumnIndex(filePath[0])
              imagePath = c.getString(columnIndex)
              c.close()
            }

            if (imagePath.isNullOrEmpty().not()) {
              val imageFile = File(imagePath!!)
              val newFile = utils.processImage(this, imageFile, fileName = imageFile.nameWithoutExtension)

              if (canSendFile(newFile)) {
                val mime = newFile?.let { it.extension }?.lowercase(Locale.ROOT) ?: ""
                val name = newFile?.name ?: ""
                val base64 = utils.convertFileToBase64(newFile!!)
                attachment = ChatAttachment(mime, name, base64)
              }
            }
          } catch (e: Exception) {
            e.printStackTrace()
          }
        }
      }
      // Documents are sent unprocessed, with the 25 MB limit and the file extension as type.
      DOCUMENT_REQUEST_CODE -> {
        if (data != null) {
          val path = FileUtils.getPath(data.data, this)

          if (path != null) {
            val file = File(path)
            val maxMsFileSize = 25 * 1024 * 1024 //Max document size is 25 MB

            if (canSendFile(file, maxMsFileSize)) {
              val base64 = utils.convertFileToBase64(file)
              val mime = file.extension.lowercase(Locale.ROOT)
              val name = file.name
              attachment = ChatAttachment(mime, name, base64)
            }
          }
        }
      }
      else -> {
        // do nothing
      }
    }

    if (attachment != null) {
      sendChatAttachment(attachment)
    }
  }

  /**
   * Launchers are registered as field initializers, during construction, because
   * registerForActivityResult must be called before the activity is started. Each one opens its
   * picker only if every requested permission was granted; any denial does nothing.
   */
  private val cameraPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions()
  ) { isGranted ->
    if (isGranted.values.all { it }) {
      openCamera()
    }
  }

  private val galleryPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions()
  ) { isGranted ->
    if (isGranted.values.all { it }) {
      openGallery()
    }
  }

  private val documentsPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions()
  ) { isGranted ->
    if (isGranted.values.all { it }) {
      openDocument()
    }
  }

  // On a grant, the download that asked for it starts.
  private val downloadPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions()
  ) { isGranted ->
    if (isGranted.values.all { it }) {
      // The callback only gets grant results, so the click's arguments are read from the src
      // fields saved before the request.
      onBtnDownloadClicked(srcMessageId, srcUrl, srcFileName)
    }
  }

  /**
   * With the permissions already held, the matching picker opens at once; otherwise the matching
   * launcher asks for them and opens it on a grant. Other permission types are ignored.
   */
  override fun onAttachmentRequest(
    permissions: Array<String>,
    permissionType: PermissionType
  ) {
    if (utils.checkPermissions(this, permissions)) {
      when (permissionType) {
        PermissionType.CAMERA_PERMISSION -> openCamera()
        PermissionType.GALLERY_PERMISSION -> openGallery()
        PermissionType.DOCUMENT_PERMISSION -> openDocument()
        else -> {
          // do nothing
        }
      }
    } else {
      when (permissionType) {
        PermissionType.CAMERA_PERMISSION -> cameraPermissionLauncher.launch(permissions)
        PermissionType.GALLERY_PERMISSION -> galleryPermissionLauncher.launch(permissions)
        PermissionType.DOCUMENT_PERMISSION -> documentsPermissionLauncher.launch(permissions)
        else -> {
          // do nothing
        }
      }
    }
  }

  /**
   * Counts taps on the download button made without storage permission; each asks for it. After
   * three such taps, the next one clears the stored request and restarts the count at 3.
   */
  private var downloadPermissionsRequestTriesCount: Int = 3

  private var srcMessageId: Int = -1
  private var srcUrl: String = ""
  private var srcFileName: String = ""

  /**
   * Below Android 10 the storage permissions must be held; without them the arguments are saved
   * and permission is requested, and the launcher calls this method again on a grant. From Android
   * 10 on, the check is skipped.
   */
  override fun onBtnDownloadClicked(srcMessageId: Int, url: String, fileName: String) {
    try {
      val perms: Array<String> = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
      )

      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q && utils.checkPermissions(this, perms).not()) {
        if (downloadPermissionsRequestTriesCount == 0) {
          this.srcMessageId = -1
          srcUrl = ""
          srcFileName = ""
          downloadPermissionsRequestTriesCount = 3
          return
        }

        this.srcMessageId = srcMessageId
        srcUrl = url
        srcFileName = fileName
        downloadPermissionsRequestTriesCount -= 1
        downloadPermissionLauncher.launch(perms)

        return
      }

      if (downloader == null) {
        downloader = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager?
      }

      // A click made while a download is running is dropped.
      if (isDownloading) {
        return
      }

      isDownloading = true
      // Clears the saved arguments and the tries count once a download really starts.
      this.srcMessageId = -1
      srcUrl = ""
      srcFileName = ""
      downloadPermissionsRequestTriesCount = 3
      chatMessageId = srcMessageId
      downloadFileName = fileName
      val baseUrl: String? = CompanyPlus.instance.mBaseUrl
      // The message's url is joined with the app's base URL by getUrlWith.
      val uri: Uri = Uri.parse(pt.norvatra.companyplus.getUrlWith(baseUrl, url))
      val request = DownloadManager.Request(uri)
        .setTitle(fileName)
        .setDescription(getString(R.string.downloading))
        .setVisibleInDownloadsUi(true)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.lastPathSegment)

      downloadID = downloader?.enqueue(request)
    } catch (e: Exception) {
      e.printStackTrace()
      isDownloading = false
    }
  }

  /**
   * Handles only the broadcast for the tracked download id. It reads the media type and local URI
   * from DownloadManager, using column 0 when a column is missing, then shows a snackbar and
   * refreshes the message's list item. It clears the tracking fields, and the finally block always
   * clears isDownloading.
   */
  private val onDownloadComplete: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
      val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)

      if (downloadID != null && downloadID == id) {
        try {
          var path = ""
          var mediaType = ""

          downloader?.also {
            val query: Cursor? = it.query(DownloadManager.Query().setFilterById(downloadID!!))

            if (query != null && query.moveToFirst()) {
              val mediaTypeIndex = if (query.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE) < 0) 0 else query.getColumnIndex(
                DownloadManager.COLUMN_MEDIA_TYPE
              )

              val pathIndex = if (query.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI) < 0) 0 else query.getColumnIndex(
                DownloadManager.COLUMN_LOCAL_URI
              )

              mediaType = query.getString(mediaTypeIndex)
              path = query.getString(pathIndex)
            }
          }

          val msg = String.format("Download <b>%s</b> completed", downloadFileName)
          utils.snackDownload(this@ChatActivity, msg, mediaType, Uri.parse(path), 0)
          (recyclerView.adapter as? MessagesAdapterV2)?.updateItemById(chatMessageId)
          chatMessageId = null
          downloadID = null
          downloadFileName = ""
        } catch (e: Exception) {
          e.printStackTrace()
        } finally {
          isDownloading = false
        }
      }
    }
  }

  /**
   * The layout must be set before the findViewById calls. The receiver is registered before any
   * download can start. chatId is read before the first getChat; a missing extra becomes the
   * non-empty text "null" through toString.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    overridePendingTransition(R.anim.fadein, R.anim.fadeout)

    setContentView(R.layout.activity_chat)

    Giphy.configure(this, "YOUR_GIPHY_API_KEY")
    registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    chatId = intent.getStringExtra(KEY_CHAT_ID).toString()
    appBarView = findViewById<CAppBarView>(R.id.appBarView)
    refresh = findViewById<SwipeRefreshLayout>(R.id.refresh)
    recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
    chatInput = findViewById<CChatInputView>(R.id.chatInput)

    setupToolbar(appBarView.toolbar)

    chatInput.setListener(this)

    // setup appbar
    appBarView.btnRAction.visibility = View.GONE
    appBarView.btnLAction.visibility = View.VISIBLE
    appBarView.btnLAction.setOnClickListener { onBackPressed() }

    // Loads at once, then polls every minute.
    getChat()
    startChatRunnable()
  }

  /**
   * Stops polling and unregisters the receiver, so a download that finishes after this is not
   * reported here.
   */
  override fun onDestroy() {
    super.onDestroy()
    handler?.removeCallbacks(runnable)
    unregisterReceiver(onDownloadComplete)
  }

  override fun onDismissed(selectedContentType: GPHContentType) {}

  /**
   * A GIF is sent by its fixed-width URL rather than as base64, named by its title or else its id;
   * with no such rendition the URL is empty.
   */
  override fun onGifSelected(
    media: Media,
    searchTerm: String?,
    selectedContentType: GPHContentType
  ) {
    sendChatAttachment(
      ChatAttachment(
        ChatAttachmentType.GIF.name.lowercase(Locale.ROOT),
        media.title ?: media.id,
        media.images.fixedWidth?.gifUrl ?: ""
      )
    )
  }

  /**
   * The keyboard is hidden before sending; the input text is not cleared here.
   */
  override fun onSend(input: String) {
    utils.hideSoftKeyboard(this)

    sendMessage(input)
  }

  override fun openGif() {
    openGifFragment()
  }

  companion object {
    const val KEY_CHAT_ID: String = "chat_id"
    const val KEY_CHAT_MEMBERS: String = "chat_member"
    /**
     * Format of the time sent with each message by buildChatMessage.
     */
    private const val PATTERN_DATE_AND_TIME = "yyyy-MM-dd HH:mm:ss"
    /**
     * The request codes tell onActivityResult which picker or camera returned.
     */
    private const val TAKE_PHOTO_REQUEST_CODE = 36563
    private const val IMAGE_PICKER_REQUEST_CODE = 64515
    private const val GALLERY_PICKER_REQUEST_CODE = 12313
    private const val DOCUMENT_REQUEST_CODE = 65416
    /**
     * 1000 * 60 = 60 000 ms, the polling interval.
     */
    private const val RUNNABLE_TIME_DELAY = 1000L * 60
  }
}
