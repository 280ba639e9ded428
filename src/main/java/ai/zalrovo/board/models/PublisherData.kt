/*
 * Holds one flat record tying an institute, classroom, subject and academic year to a partner
 * publisher and ebook, with audit fields.
 */
package ai.zalrovo.board.models

/**
 * No property has a default, so callers must supply every value when constructing it.
 */
data class PublisherData(
    val inst_guru_contprov_book_rel_id: Int,
    val institute_id: Int,
    val classroom_std: Int,
    val subject_id: Int,
    val subject_sub_id: Int,
    val institute_academic_year_id: Int,
    val partner_publisher_id: Int,
    val partner_ebook_id: Int,
    val guru_id: Int,
    val cont_prov_id: Int,
    val created_user_id: Int,
    val created_date: String,
    val modified_user_id: Int,
    val timestamp: String,
    val is_real_pub: Boolean
)
