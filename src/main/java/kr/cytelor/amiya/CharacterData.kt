/*
 * Holds one character's record and resolves its numeric tag ids into Tag objects.
 */
package kr.cytelor.amiya

import com.google.gson.annotations.Expose

data class CharacterData(
  @Expose val name: String,
  @Expose val name_en: String,
  @Expose val level: Int,
  @Expose val tags: List<Int>,
  val image: String?,
  var hideCharName: Boolean = false
) {
  lateinit var tagDatas: ArrayList<AmiyaDetector.Tag>

  /**
   * Must run before tagDatas is read. Ids missing from tagData are skipped, so tags [1, 9] with
   * only 1 mapped yield one Tag.
   */
  fun createTagDatas(tagData: HashMap<Int, AmiyaDetector.Tag>) {
    tagDatas = arrayListOf()
    tags.forEach {
      tagData[it]?.let { tag -> tagDatas.add(tag) }
    }
  }
}
