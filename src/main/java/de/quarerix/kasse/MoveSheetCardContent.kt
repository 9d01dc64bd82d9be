package de.quarerix.kasse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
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
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class MoveSheetCardContent(
    private val table: TableInfo,
    private val colors: TLColors,
    private val session: OpenSession?,
) : Function3<ColumnScope, Composer, Int, Unit> {
  /**
   * One card row: the table title, plus the open total when a session exists.
   */
  override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
    sourceInformation(composer, "C371@41454L192:OrderView.kt#3skbpt")
    // Skipped only when the masked bits equal 16.
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            -1256038889,
            changed,
            -1,
            "de.quarerix.kasse.MoveSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (OrderView.kt:371)")
      }
      val modifierPadding: Modifier = Modifier.padding(12.dp)
      // Inlined Row layout with start arrangement and top alignment
      sourceInformationMarkerStart(
          composer,
          844473419,
          "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo")
      val policy: MeasurePolicy =
          rowMeasurePolicy(Arrangement.Start, Alignment.Top, composer, 0)
      sourceInformationMarkerStart(
          composer,
          -1159599143,
          "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh")
      // The Long key hash is reduced to an Int.
      val hashCode: Int = composer.compositeKeyHashCode.hashCode()
      val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
      val materialized: Modifier = composer.materializeModifier(modifierPadding)
      val constructor: () -> ComposeUiNode = ComposeUiNode.Constructor
      sourceInformationMarkerStart(
          composer,
          -553112988,
          "CC(ReusableComposeNode)N(factory,update,content)410@16187L9:Composables.kt#9igjgp")
      if (composer.applier !is Applier<*>) {
        invalidApplier()
      }
      composer.startReusableNode()
      // The node is created on first insertion and reused on later passes.
      if (composer.inserting) {
        composer.createNode(constructor)
      } else {
        composer.useNode()
      }
      val updater = Updater<ComposeUiNode>(composer)
      updater.set(policy, ComposeUiNode.SetMeasurePolicy)
      updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
      updater.set(hashCode, ComposeUiNode.SetCompositeKeyHash)
      // This runs on every pass, unlike the set calls before it.
      updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
      updater.set(materialized, ComposeUiNode.SetModifier)
      sourceInformationMarkerStart(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
      val rowScope: RowScope = RowScopeInstance
      sourceInformationMarkerStart(composer, 1733327601, "C371@41485L105:OrderView.kt#3skbpt")
      Text(
          L("Tisch {0}", table.name),
          with(rowScope) { Modifier.weight(1.0f) },
          colors.ink,
          null,
          0L,
          null,
          FontWeight.Bold,
          null,
          0L,
          null,
          null,
          0L,
          0,
          false,
          0,
          0,
          null,
          null,
          composer,
          1572864,
          0,
          262072)
      // Both branches open a replace group with distinct keys, so the single endReplaceGroup below
      // matches either branch.
      if (session != null) {
        composer.startReplaceGroup(610106904)
        sourceInformation(composer, "371@41607L37")
        // Example: "offen · " followed by eur(session.total).
        Caption(L("offen · ") + eur(session.total), null, false, composer, 0, 6)
      } else {
        composer.startReplaceGroup(1733480399)
      }
      composer.endReplaceGroup()
      // These two calls close the two content markers. Three more after endNode close the node,
      // Layout and Row markers, so the counts must stay paired.
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      composer.endNode()
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      sourceInformationMarkerEnd(composer)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
