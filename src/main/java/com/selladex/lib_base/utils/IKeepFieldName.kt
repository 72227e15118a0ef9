/*
 * Empty marker interface that extends IKeepClassName and is inherited by IKeepAll.
 */
package com.selladex.lib_base.utils

interface IKeepFieldName : IKeepClassName{
}
