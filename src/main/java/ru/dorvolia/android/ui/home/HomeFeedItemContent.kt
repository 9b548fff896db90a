/*
 * Renders one row of the home feed inside a lazy list. It takes the item index, looks up that row,
 * emits a full-width Box layout node with 5 dp of vertical padding, and places a HomeGridRow
 * inside it. The callbacks given to HomeGridRow are stored in composition slots and rebuilt only
 * when the values they are keyed on change, so recomposing the same row reuses them. It reads
 * detailedDescriptionsState and feedState during composition, so a change to either re-runs the
 * item. Every group, node and marker that is opened is closed again in reverse order before the
 * method returns.
 */
package ru.dorvolia.android.ui.home

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.android.data.home.HomeFinancial
import ru.dorvolia.android.data.home.HomeItem

// Item content of the home feed list: each row is laid out as a grid row inside a padded Box.
class HomeFeedItemContent(
    private val items: List<HomeFeedRow>,
    private val layout: HomeLayout,
    private val homeViewModel: HomeViewModel,
    private val scope: CoroutineScope,
    private val articleFeedHeight: Float,
    private val onReadWork: (String) -> Unit,
    private val context: Context,
    private val onWork: (String) -> Unit,
    private val onFundCampaign: (String) -> Unit,
    private val onPlayWork: (String, String) -> Unit,
    private val detailedDescriptionsState: State<Map<String, String>>,
    private val feedState: State<FeedModel>,
    private val snackbarHostState: SnackbarHostState,
    private val recurringDonationState: MutableState<String?>,
    private val donationCampaignState: MutableState<String?>,
    private val donationTargetState: MutableState<String?>,
) : kotlin.jvm.functions.Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST") override fun invoke(
        p1: LazyItemScope,
        p2: Int,
        p3: Composer,
        p4: Int,
    ) {
        val composer = p3
        val itemScope = p1
        val index = p2
        val changed = p4
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var bits = changed
        // If the caller's mask has no state for the item scope in bits 6, it compares the scope
        // with the stored value itself: 4 means changed and 2 means unchanged.
        if ((changed and 6) == 0) {
            bits = bits or if (composer.changed(itemScope)) 4 else 2
        }
        // The index is checked the same way in bits 48. For example, an index that moved from 3 to
        // 4 adds 32, and an unchanged one adds 16.
        if ((changed and 48) == 0) {
            bits = bits or if (composer.changed(index)) 32 else 16
        }
        // The body runs unless the masked bits equal exactly 146 (128 | 16 | 2 with bit 1 clear).
        // In that case the else branch keeps the previous output.
        if (composer.shouldExecute((bits and 147) != 146, bits and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    bits,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws IndexOutOfBoundsException when index is not below items.size.
            val row = items[index]
            composer.startReplaceGroup(-224630825)
            sourceInformation(composer, "CN(row)*392@23799L689:HomeScreen.kt#vpql4x")
            val modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)
            sourceInformationMarkerStart(
                composer,
                1042775818,
                "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo",
            )
            // Uses top-start alignment without propagating minimum constraints, matching a plain
            // Box.
            val policy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            sourceInformationMarkerStart(
                composer,
                -1159599143,
                "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh",
            )
            val hashCode = composer.compositeKeyHashCode.hashCode()
            val localMap = composer.currentCompositionLocalMap
            val materializedModifier = composer.materializeModifier(modifier)
            val constructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(
                composer,
                -553112988,
                "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp",
            )
            // Emitting a UI node needs an Applier, and invalidApplier fails the composition
            // otherwise.
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            // The first composition creates a fresh node from the constructor, and later passes
            // reuse the node already in that slot.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            // On a reused node, updater.set writes a value only when it differs from the one
            // stored last time.
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(policy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            updater.set(hashCode, ComposeUiNode.SetCompositeKeyHash)
            updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            updater.set(materializedModifier, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
            sourceInformationMarkerStart(
                composer,
                104255775,
                "C395@24057L38,396@24175L10,400@24433L11,400@24446L16,393@23883L579:HomeScreen.kt#vpql4x",
            )
            val rowItems: List<HomeItem> = row.items
            val detailedDescriptions = detailedDescriptionsState.value

            // rememberedValue returns Composer.Empty on the first pass, so the handler is built
            // then and again only when a different homeViewModel instance arrives.
            sourceInformationMarkerStart(composer, -1520652537, "CC(remember):HomeScreen.kt#9igjgp")
            val viewModelChanged = composer.changedInstance(homeViewModel)
            var collectionItemsHandler = composer.rememberedValue()
            if (viewModelChanged || collectionItemsHandler == Composer.Empty) {
                collectionItemsHandler = `HomeScreenKt$HomeScreen$11$3$1$1$10$1$1$1`(homeViewModel)
                composer.updateRememberedValue(collectionItemsHandler)
            }
            sourceInformationMarkerEnd(composer)
            // The stored value is an untyped Any?, so it is cast back to the callback type before
            // use.
            val onGetCollectionItems = collectionItemsHandler as (Any?) -> Unit

            val financials: Map<String, HomeFinancial> = feedState.value.financials

            // Only a change of scope rebuilds this handler. The snackbar host and the three
            // donation states are captured at the build and are not part of the key.
            sourceInformationMarkerStart(composer, -1520648789, "CC(remember):HomeScreen.kt#9igjgp")
            val scopeChanged = composer.changedInstance(scope)
            var donationHandler = composer.rememberedValue()
            if (scopeChanged || donationHandler == Composer.Empty) {
                donationHandler = `HomeScreenKt$HomeScreen$11$3$1$1$10$1$2$1`(
                    scope,
                    snackbarHostState,
                    recurringDonationState,
                    donationCampaignState,
                    donationTargetState,
                )
                composer.updateRememberedValue(donationHandler)
            }
            sourceInformationMarkerEnd(composer)
            val onDonate = donationHandler as (Any?) -> Unit

            // articleFeedHeight is taken as a dp value directly, so 240f becomes 240.dp.
            val feedHeight = Dp(articleFeedHeight)
            val gridColumns = row.gridColumns
            // The same row.gridColumns value is passed for two separate HomeGridRow parameters.
            val rowGridColumns = row.gridColumns

            sourceInformationMarkerStart(composer, -1520640532, "CC(remember):HomeScreen.kt#9igjgp")
            // The bitwise or is not short-circuited, so every changed call runs and records its
            // current value, keeping the slot table aligned on later passes.
            val workHandlersChanged = composer.changed(onReadWork) or composer.changedInstance(context) or
                composer.changedInstance(scope) or composer.changed(onWork) or
                composer.changed(onFundCampaign) or composer.changed(onPlayWork)
            var workActionHandler = composer.rememberedValue()
            if (workHandlersChanged || workActionHandler == Composer.Empty) {
                workActionHandler = `HomeScreenKt$HomeScreen$11$3$1$1$10$1$3$1`(
                    onReadWork,
                    onPlayWork,
                    context,
                    scope,
                    snackbarHostState,
                    onWork,
                    onFundCampaign,
                )
                composer.updateRememberedValue(workActionHandler)
            }
            sourceInformationMarkerEnd(composer)
            val onWorkAction = workActionHandler as (Any?, Any?) -> Unit

            sourceInformationMarkerStart(composer, -1520640111, "CC(remember):HomeScreen.kt#9igjgp")
            // This key covers fewer inputs than the work-action handler above. The snackbar host
            // is captured but does not trigger a rebuild.
            val itemHandlersChanged = composer.changed(onWork) or composer.changed(onFundCampaign) or
                composer.changedInstance(context) or composer.changedInstance(scope)
            var itemClickHandler = composer.rememberedValue()
            if (itemHandlersChanged || itemClickHandler == Composer.Empty) {
                itemClickHandler = `HomeScreenKt$HomeScreen$11$3$1$1$10$1$4$1`(
                    onWork,
                    onFundCampaign,
                    context,
                    scope,
                    snackbarHostState,
                )
                composer.updateRememberedValue(itemClickHandler)
            }
            sourceInformationMarkerEnd(composer)
            val onItemClick = itemClickHandler as (Any?) -> Unit

            // The final mask combines HomeLayout's stability flag shifted left by 3 with 0x180
            // (384). The two trailing zeros are further flag arguments.
            HomeGridRow(
                rowItems,
                layout,
                true,
                detailedDescriptions,
                onGetCollectionItems,
                financials,
                onDonate,
                feedHeight,
                gridColumns,
                rowGridColumns,
                onWorkAction,
                onItemClick,
                composer,
                (HomeLayout.`$stable` shl 3) or 0x180,
                0,
                0,
            )
            // These ends close, in reverse order, the markers opened for the content lambda and
            // the Box content. endNode then finishes the layout node after its children are
            // emitted.
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            // Closes the replace group opened for this row, so the slot structure is balanced
            // whether or not tracing ran.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping leaves the previously composed row and its cached handlers untouched.
            composer.skipToGroupEnd()
        }
    }
}
