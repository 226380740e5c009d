/*
 * Holds one result row: its tags, matching characters, score and a flag that MatchAdapter shows.
 */
package kr.cytelor.amiya

data class MatchData(
    var tags: MutableList<AmiyaDetector.Tag>,
    var chars: MutableList<CharacterData>,
    var score: Double,
    var onlyFourStar: Boolean = false)
