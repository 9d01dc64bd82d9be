/*
 * A content-type function that returns null for every item, whatever is passed.
 */
package de.quarerix.kasse

public object TableListNoContentType : Function1<Any?, Nothing?>  {
    public override operator fun invoke(item: Any?): Nothing? = null
}
