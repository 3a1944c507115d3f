package net.nordedex.schema;

/**
 * A loaded profile schema. SchemaFactory fills a new one; Schema_ holds the shared one.
 */
public class Schema extends BaseSchema
{
}
