/*
 * Pairs a job string with a name string; the no-argument form uses empty strings for both.
 */
package app.asset;

public class DefaultJobRecord extends StringPair
{
   public DefaultJobRecord() { super("", ""); }

   public DefaultJobRecord(final String job, final String name)
   {
      super(job, name);
   }
}
