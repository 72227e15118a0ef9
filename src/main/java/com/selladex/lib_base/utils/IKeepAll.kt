/*
 * Marker interface that combines the method-name and field-name keep markers and declares no
 * members.
 */
package com.selladex.lib_base.utils

interface IKeepAll : IKeepMethodName,IKeepFieldName{
}
