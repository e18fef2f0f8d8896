/*
 * Holds ready-made composable lambdas (titles, icons and button labels) that are created once and
 * then passed as content slots wherever they are needed. Each lambda looks up its text with
 * stringResource when it runs, so labels always follow the current locale and configuration. The
 * values with a RowScope receiver can only be invoked where a RowScope is supplied, such as a
 * Material3 Button content slot. The plain () -> Unit values fit slots like a title, a navigation
 * icon or a placeholder. The object keeps no state, so declaration order does not matter.
 */
package com.sollerix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sollerix.R
import com.sollerix.ui.theme.RetroGreen

/**
 * Shared [@Composable] lambdas for the Settings screen: titles, icons and button contents.
 */
internal object ComposableSingletons {
    /**
     * The icon has a null contentDescription because the Text beside it already names the action,
     * so accessibility services skip the icon. The 8.dp Spacer sets the gap between icon and
     * label.
     */
    val lambda_755740324: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Star, modifier = Modifier.size(18.dp), contentDescription = null)
        Spacer(modifier = Modifier.width(width = 8.dp))
        Text(text = stringResource(R.string.unlock_permanently), fontWeight = FontWeight.Bold)
    }
    val lambda1248196433: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings), fontWeight = FontWeight.ExtraBold)
    }
    /**
     * AutoMirrored icons flip in right-to-left layouts, so the back arrow points the right way in
     * every layout direction.
     */
    val lambda708971376: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Default.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }
    /**
     * Follows the same icon, Spacer and Text pattern as lambda_755740324, but with a larger 20.dp
     * icon and a 12.dp gap to match its 16.sp label.
     */
    val lambda861884863: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Info, modifier = Modifier.size(20.dp), contentDescription = null)
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = stringResource(R.string.view_online_guide),
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
    /**
     * This icon stands alone, so it carries its own contentDescription for accessibility services;
     * its DarkGray tint sets it apart from the Gray delete icons further down.
     */
    val lambda1220509789: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            modifier = Modifier.size(18.dp),
            contentDescription = stringResource(R.string.delete),
            tint = Color.DarkGray
        )
    }
    val lambda1439881244: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.manage), fontSize = 10.sp, color = RetroGreen)
    }
    /**
     * Shows the same placeholder text and color as lambda_1675332099; the two are separate values,
     * so editing one leaves the other unchanged.
     */
    val lambda1094153025: @Composable () -> Unit = {
        Text(text = stringResource(R.string.remote_url_placeholder), color = Color.Gray)
    }
    val lambda1211917347: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource(R.string.delete_all),
            tint = Color.Gray
        )
    }
    /**
     * Uses the Send icon with a scan description, while lambda794091354 uses the same icon with a
     * connect description; White tint assumes a darker container behind it.
     */
    val lambda_1993742818: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Default.Send,
            contentDescription = stringResource(R.string.scan),
            tint = Color.White
        )
    }
    val lambda_1824809576: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel), color = Color.Gray)
    }
    val lambda279082506: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.download_selected))
    }
    /**
     * lambda_1778858879 and lambda_1897721320 render exactly the same small bold RetroGreen label,
     * so a style change has to be made in all three.
     */
    val lambda_1797792649: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.activate),
            fontSize = 10.sp,
            color = RetroGreen,
            fontWeight = FontWeight.Bold
        )
    }
    val lambda_1778858879: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.activate),
            fontSize = 10.sp,
            color = RetroGreen,
            fontWeight = FontWeight.Bold
        )
    }
    val lambda_1675332099: @Composable () -> Unit = {
        Text(text = stringResource(R.string.remote_url_placeholder), color = Color.Gray)
    }
    val lambda_1897721320: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.activate),
            fontSize = 10.sp,
            color = RetroGreen,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * The folder icon is decorative (null description), so the choose_folder text is what
     * accessibility services announce for this row.
     */
    val lambda_1095800501: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Folder, contentDescription = null)
        Spacer(modifier = Modifier.width(width = 8.dp))
        Text(text = stringResource(R.string.choose_folder))
    }
    val lambda_1201031953: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.import_more))
    }
    /**
     * Same icon, description and tint as lambda_1494006857; the two are kept as independent
     * values.
     */
    val lambda578365407: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource(R.string.clear),
            tint = Color.Gray
        )
    }
    val lambda794091354: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Default.Send,
            contentDescription = stringResource(R.string.connect),
            tint = Color.White
        )
    }
    val lambda_1494006857: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource(R.string.clear),
            tint = Color.Gray
        )
    }
}
