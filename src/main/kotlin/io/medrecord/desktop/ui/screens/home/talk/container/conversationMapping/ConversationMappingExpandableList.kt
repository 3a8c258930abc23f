/*
 * Shows the steps of the selected conversation mapping as expandable sections, each listing its
 * questions with a checkbox ticked when that question has been answered. Answered question ids are
 * first gathered into a set, then each step becomes an ExpandableItem whose content looks
 * questions up in that set, and the finished list goes to ExpandableList.
 */
package io.medrecord.desktop.ui.screens.home.talk.container.conversationMapping

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.medrecord.desktop.model.ExpandableItem
import io.medrecord.desktop.model.dto.conversationMapping.ConversationMappingPayload
import io.medrecord.desktop.model.event.workFlow.AnsweredQuestion
import io.medrecord.desktop.ui.components.expandableList.ExpandableList

@Composable
fun ConversationMappingExpandableList(
    selectedConversationMapping: ConversationMappingPayload?,
    answeredQuestions: List<AnsweredQuestion>
) {

    // Answers without an id are dropped, so the set holds no null, and repeated ids collapse into
    // one entry.
    val answeredIds = answeredQuestions
        .mapNotNull { it?.id }
        .toSet()

    // A null mapping or null step list yields an empty list, and null steps are skipped, so steps
    // [A, null, B] give two items.
    val items =
        selectedConversationMapping?.steps?.mapNotNull { step ->
            step?.let {
                // A step with no value is titled "-" so the header is never blank.
                ExpandableItem(step.value ?: "-") {
                    Column(
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.primaryContainer),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // A step whose questions list is null renders just the empty rounded
                        // container.
                        step.questions?.forEach { question ->

                            Row(
                                modifier = Modifier
                                    .padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {

                                // Because the set holds no null, a question with a null id is
                                // never ticked; with answered ids {1, 3}, question 3 is checked
                                // and question 2 is not.
                                val isChecked = answeredIds.contains(
                                    question?.id
                                )

                                Checkbox(
                                    checked = isChecked,
                                    onCheckedChange = {  }
                                )

                                Spacer(Modifier.width(8.dp))

                                // A question without text shows only its checkbox and spacer.
                                question?.value?.let {
                                    Text(
                                        text = it,
                                        fontSize = 14.sp,
                                        letterSpacing = 1.1.sp,
                                        lineHeight = 20.sp,
                                        style = MaterialTheme.typography.displayMedium
                                    )
                                }
                            }
                        }
                    }
                }
            }
        } ?: emptyList()

    // An empty list is passed when no mapping is selected.
    ExpandableList(items = items)
}
