/*
 * Carries an int value and an int position as public fields.
 */
package wsa.scheduler;

class ValueSet
{
	public int value;
	public int pos;
}
