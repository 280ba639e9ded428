/*
 * Declares a class with no properties, so its instances carry no data.
 */
package ai.zalrovo.board.models

class SaveLessonPlanResourceRequest {

}
