/*
 * Declares an empty class with no fields, methods or constructor logic.
 */
package kr.cytelor.amiya

class AmiyaAnalyze
