/*
 * Shows the user's custom IPTV channels and lets them add, edit and delete entries. On creation
 * the activity builds an IptvCustomChannelsRepository and adopts its customChannels list as the
 * snapshot list that the composables read. Body owns the dialog flags and the channel being
 * edited, and passes them to each list item, which sets them from its buttons. CustomChannelDialog
 * checks the typed fields and writes through addOrEdit. The delete confirmation in
 * CustomChannelListItem calls the repository's delete.
 */
package ir.calrato.omidiptv.feature.iptv.view.pages

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.calrato.omidiptv.core.ui.theme.OmidiptvTheme
import ir.calrato.omidiptv.core.ui.theme.primaryColor
import ir.calrato.omidiptv.core.ui.view.components.MyAlertDialog
import ir.calrato.omidiptv.data.iptv.models.IPTVChannel
import ir.calrato.omidiptv.data.iptv.repository.IptvCustomChannelsRepository
import ir.calrato.omidiptv.feature.iptv.R
import ir.calrato.omidiptv.utility.LocaleHelper

class CustomChannels : ComponentActivity() {
    /**
     * loadData replaces this with the repository's list, so the screen shows whatever that list
     * holds, and changes to a snapshot list recompose the composables that read it.
     */
    var customChannels: SnapshotStateList<IPTVChannel> = mutableStateListOf()
    /**
     * Assigned in loadData, which onCreate calls before setContent, so no composable reads it
     * before it is set.
     */
    lateinit var customChannelService: IptvCustomChannelsRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before setContent, because the first composition reads customChannels and
        // customChannelService.
        loadData()
        enableEdgeToEdge()
        setContent {
            OmidiptvTheme {
                // The qualified this passes the activity itself, whose Body and fields the screen
                // composables call.
                onCreateContent(this@CustomChannels)
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The context returned by LocaleHelper becomes the base context, so string lookups through
        // this activity, including stringResource in its content, go through it.
        super.attachBaseContext(LocaleHelper.INSTANCE.onAttach(newBase))
    }

    private fun loadData() {
        // baseContext here is the context that attachBaseContext installed, which runs before
        // onCreate.
        customChannelService = IptvCustomChannelsRepository(baseContext)
        customChannels = customChannelService.customChannels
    }

    @Composable
    fun Body() {
        // Of the three states, the first two choose which dialog is shown, and the third holds the
        // channel for the edit dialog; CustomChannelListItem sets both edit states.
        val showAddDialog = remember { mutableStateOf(false) }
        val showEditDialog = remember { mutableStateOf(false) }
        val editingChannel = remember { mutableStateOf<IPTVChannel?>(null) }
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A fixed 600 dp column, centred by the outer column, holds the header and the
                // list.
                Column(
                    modifier = Modifier
                        .width(600.dp)
                        .padding(vertical = 20.dp, horizontal = 0.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            stringResource(R.string.iptv_custom_channels),
                            color = Color.White,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // This spacer is the row's only weighted child, so it takes the width left
                        // over and pushes the Add button to the far end.
                        Spacer(modifier = Modifier.weight(1f))
                        Button(
                            onClick = {
                                showAddDialog.value = true
                            }
                        ) {
                            AddChannelLabel()
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    // An empty list shows the placeholder text instead of a LazyColumn.
                    if (customChannels.size > 0) {
                        LazyColumn {
                            if (customChannels.size > 1) {
                                // Sorts the shared list in place by channel number, so index order
                                // matches ascending numbers; for example 100200 and 100050 become
                                // 100050, 100200. A single entry needs no sort.
                                customChannels.sortBy { it.number }
                            }
                            // Items are keyed only by position, and each item reads its channel
                            // from the list by that index.
                            items(customChannels.size) { index ->
                                CustomChannelListItem(
                                    this@CustomChannels,
                                    editingChannel,
                                    showEditDialog,
                                    index
                                )
                            }
                        }
                    } else {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                stringResource(R.string.iptv_no_custom_channel_yet),
                                color = Color.White
                            )
                        }
                    }
                }

            }
            if (showAddDialog.value) {
                CustomChannelDialog(
                    onClose = {
                        showAddDialog.value = false
                    }
                )
            }
            if (showEditDialog.value) {
                // onEdit in CustomChannelListItem sets editingChannel before it raises
                // showEditDialog, so the channel is present whenever this branch runs.
                val channel = editingChannel.value!!
                CustomChannelDialog(
                    onClose = {
                        showEditDialog.value = false
                    },
                    isEditDialog = true,
                    channel
                )
            }
        }
    }

    @Composable
    fun CustomChannelItem(
        channel: IPTVChannel,
        onEdit: (IPTVChannel) -> Unit,
        onDelete: (IPTVChannel) -> Unit,
    ) {
        // The bottom padding comes before clip and background, so it leaves a 4 dp gap outside the
        // grey card, while the later padding insets the content inside it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.DarkGray)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(0.7f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = channel.number.toString(),
                    modifier = Modifier
                        .background(Color.White)
                        .padding(top = 3.dp, start = 5.dp, end = 5.dp),
                    color = primaryColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    channel.title.toString(),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )

                // The URL is laid out left to right whatever the surrounding layout direction is.
                CompositionLocalProvider(
                    LocalLayoutDirection provides LayoutDirection.Ltr
                ) {
                    CustomChannelItemLocal(channel)
                }
            }
            Column(
                modifier = Modifier,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Button(
                        onClick = {
                            onEdit(channel)
                        },
                        modifier = Modifier.size(40.dp),
                        shape = CircleShape,
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        EditChannelIcon()
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                    Button(
                        onClick = {
                            onDelete(channel)
                        },
                        modifier = Modifier.size(40.dp),
                        shape = CircleShape,
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        DeleteChannelIcon()
                    }
                }
            }
        }
    }

    @Composable
    fun CustomChannelDialog(
        onClose: () -> Unit,
        isEditDialog: Boolean = false,
        channel: IPTVChannel? = null
    ) {
        // This is a plain local, recomputed on each recomposition: 0 when adding, the edited
        // channel's id otherwise. Both the uniqueness check and addOrEdit receive it.
        var id: Long = 0
        // The field texts are remembered, so they survive recomposition while the dialog is open.
        val titleState = remember { mutableStateOf("") }
        val urlState = remember { mutableStateOf("") }
        val numberState = remember { mutableStateOf("") }
        if (isEditDialog && channel != null) {
            id = channel.id
            // Filled once for this channel, so a recomposition keeps what the user typed.
            remember(channel) {
                // The !! operators require the edited channel to have a non-null title and URL.
                titleState.value = channel.title!!
                urlState.value = channel.videoUrl!!
                numberState.value = channel.number.toString()
            }
        }

        // onClose is reached only through Cancel or a successful save; the dismiss request handler
        // does nothing.
        MyAlertDialog(
            title = {
                CustomChannelDialogTitle(isEditDialog)
            },
            text = {
                CustomChannelDialogBody(titleState, urlState, numberState)
            },
            dismissButton = {
                CustomChannelDialogCancel(
                    onClose
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        val errors = ArrayList<String>()
                        if (titleState.value.isEmpty()) {
                            // Each check adds its message instead of returning early, so the user
                            // sees every problem at once.
                            errors.add(
                                this@CustomChannels.getString(
                                    R.string.validation_required,
                                    this@CustomChannels.getString(R.string.iptv_channel_title)
                                )
                            )
                        }
                        if (urlState.value.isEmpty()) {
                            // The literal URL matches the label that CustomChannelDialogBody gives
                            // the field.
                            errors.add(
                                this@CustomChannels.getString(
                                    R.string.validation_required,
                                    "URL"
                                )
                            )
                        }
                        if (numberState.value.isEmpty()) {
                            // An empty number gets only the required message; the range and
                            // uniqueness checks run only on text that is present.
                            errors.add(
                                this@CustomChannels.getString(
                                    R.string.validation_required,
                                    this@CustomChannels.getString(R.string.iptv_channel_number)
                                )
                            )
                        } else {
                            // Text that is not a whole number within Int range, such as "12a",
                            // becomes 0 and so fails the range check below.
                            val number = numberState.value.toIntOrNull() ?: 0
                            // Custom channel numbers must lie in 100000..199999 and be unique
                            if ((number < 100000) || (number > 199999)) {
                                // "99999" and "200000" both land here; "150000" passes on to the
                                // uniqueness check.
                                errors.add(
                                    this@CustomChannels.getString(
                                        R.string.validation_between,
                                        this@CustomChannels.getString(R.string.iptv_channel_number),
                                        100000,
                                        199999
                                    )
                                )
                            } else if (customChannelService.existsNumber(number, id)) {
                                // Reached only for an in-range number. The current id goes along
                                // with the number, and it is 0 when adding.
                                errors.add(
                                    this@CustomChannels.getString(
                                        R.string.validation_unique,
                                        this@CustomChannels.getString(R.string.iptv_channel_number)
                                    )
                                )
                            }
                        }
                        if (errors.size < 1) {
                            // Here toInt cannot throw, because an empty error list means the text
                            // parsed as an Int in range.
                            customChannelService.addOrEdit(
                                id,
                                numberState.value.toInt(),
                                titleState.value,
                                urlState.value
                            )
                            onClose()
                        } else {
                            // The errors appear in a separate platform AlertDialog built on the
                            // activity, one message per line. Its OK button only closes it.
                            val builder = AlertDialog.Builder(this@CustomChannels)
                            builder.setTitle(this@CustomChannels.getString(R.string.error))
                                .setMessage(errors.joinToString("\r\n"))
                                .setPositiveButton(
                                    this@CustomChannels.getString(R.string.ok)
                                ) { _, _ -> }
                            val alertDialog = builder.create()
                            alertDialog.show()

                        }
                    }
                ) {
                    CustomChannelDialogButtonLabel(isEditDialog)
                }
            },
            onDismissRequest = { }
        )
    }
}

/**
 * The screen: the channel list and its dialogs on the theme's background.
 */
@Composable
fun onCreateContent(activity: CustomChannels) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // Body reads the activity's list and repository, so the activity instance is passed in
        // rather than the values.
        activity.Body()
    }
}

@Composable
fun AddChannelLabel() {
    Icon(Icons.Default.Add, contentDescription = null)
    Text(stringResource(R.string.add))
}

/**
 * The channel at index of the activity's list; edit hands it to the edit dialog, delete asks
 * for confirmation first.
 */
@Composable
fun CustomChannelListItem(
    activity: CustomChannels,
    editingChannel: MutableState<IPTVChannel?>,
    showEditDialog: MutableState<Boolean>,
    index: Int,
) {
    // The delete flag is remembered at this item's position in the LazyColumn, not per channel.
    val showDeleteDialog = remember { mutableStateOf(false) }
    // The channel is looked up by index at each composition, so after a sort this item shows
    // whichever channel now sits at that position.
    val channel = activity.customChannels[index]
    activity.CustomChannelItem(
        channel,
        onEdit = {
            editingChannel.value = it
            showEditDialog.value = true
        },
        onDelete = { showDeleteDialog.value = true }
    )
    // Yes clears the flag and then deletes the channel by id. The channel is the one captured when
    // this item last composed. No, or a dismiss request, just clears the flag.
    if (showDeleteDialog.value) {
        MyAlertDialog(
            title = { Text(stringResource(R.string.confirmation)) },
            text = { Text(stringResource(R.string.iptv_delete_custom_channel_confirm_message)) },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog.value = false }) {
                    Text(stringResource(R.string.no))
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        showDeleteDialog.value = false
                        activity.customChannelService.delete(channel.id)
                    }
                ) {
                    Text(stringResource(R.string.yes))
                }
            },
            onDismissRequest = { showDeleteDialog.value = false }
        )
    }
}

@Composable
fun CustomChannelItemLocal(channel: IPTVChannel) {
    Text(channel.videoUrl.toString(), color = Color.LightGray, fontSize = 14.sp)
}

@Composable
fun EditChannelIcon() {
    // The edit icon carries a description; the delete icon below has none.
    Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.edit))
}

@Composable
fun DeleteChannelIcon() {
    Icon(Icons.Default.Delete, contentDescription = null)
}

@Composable
fun CustomChannelDialogTitle(isEditDialog: Boolean) {
    Text(
        stringResource(if (isEditDialog) R.string.edit else R.string.add) + " " +
                stringResource(R.string.iptv_custom_channel)
    )
}

@Composable
fun CustomChannelDialogBody(
    titleState: MutableState<String>,
    urlState: MutableState<String>,
    numberState: MutableState<String>,
) {
    Column {
        OutlinedTextField(
            value = titleState.value,
            onValueChange = { titleState.value = it },
            label = { Text(stringResource(R.string.iptv_channel_title)) },
            singleLine = true
        )
        OutlinedTextField(
            value = urlState.value,
            onValueChange = { urlState.value = it },
            label = { Text("URL") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
        )
        OutlinedTextField(
            value = numberState.value,
            onValueChange = { numberState.value = it },
            label = { Text(stringResource(R.string.iptv_channel_number)) },
            placeholder = { Text(stringResource(R.string.iptv_custom_channel_number_hint)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
    }
}

@Composable
fun CustomChannelDialogCancel(onClose: () -> Unit) {
    // Cancel calls onClose without saving, and the typed values are lost with the dialog's
    // remembered state.
    TextButton(onClick = onClose) {
        Text(stringResource(R.string.cancel))
    }
}

@Composable
fun CustomChannelDialogButtonLabel(isEditDialog: Boolean) {
    // The confirm label matches the dialog title: update when editing, add otherwise.
    Text(stringResource(if (isEditDialog) R.string.update else R.string.add))
}
