/*
 * Holds a test cycle's numeric id and name, and converts it to and from JSON with org.json.
 * fromJsonArray builds a list from an array, and fromJson reads one object, falling back to
 * getDefault on null or malformed input. toJson writes the same two keys back. Instances are
 * Serializable, and equals and hashCode use both fields, so two cycles parsed from the same JSON
 * compare equal.
 */
package com.norvavo.android.session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestCycle implements Serializable
{
   private static final long serialVersionUID = 1L;
   int id;
   String name;

   @Override
   public String toString()
   {
      return "TestCycle [id=" + id + ", name=" + name + "]";
   }

   public int getId()
   {
      return id;
   }
   public void setId(int id)
   {
      this.id = id;
   }
   public String getName()
   {
      return name;
   }
   public void setName(String name)
   {
      this.name = name;
   }

   public TestCycle(int id, String name)
   {
      super();
      this.id = id;
      this.name = name;
   }
   
   public static List<TestCycle> fromJsonArray(JSONArray response)
   {
      // The result is never null: a null or empty array gives an empty list.
      List<TestCycle> testCycles = new ArrayList<>(  );
      if (response != null)
      {
         for (int i = 0; i < response.length(); i++)
         {
            try
            {
               JSONObject arrayItem = response.getJSONObject(i);
               // A JSONException on an item drops only that item. For example,
               // [{"id":1,"name":"a"},{"id":2}] yields one cycle, because the second item has no
               // "name".
               TestCycle testCycle = new TestCycle( arrayItem.getInt( "id" ), arrayItem.getString( "name" ) );
               testCycles.add(testCycle);
            }
            catch (JSONException ignored)
            {
            }
         }
      }
      return testCycles;
   }

   public static TestCycle getDefault()
   {
      // Used when no cycle can be read: id -1 and an empty name.
      return new TestCycle( -1, "" );
   }

   public static TestCycle fromJson(JSONObject jsonObject)
   {
      TestCycle testCycle = null;
      if( jsonObject == null)
      {
         testCycle = TestCycle.getDefault();
      }
      else
      {
         try
         {
            testCycle = new TestCycle( jsonObject.getInt( "id" ), jsonObject.getString( "name" ) );
         }
         catch (JSONException e)
         {
            // Malformed input, such as a missing "name" key, yields the default instead of passing
            // the exception on.
            testCycle = TestCycle.getDefault();
         }
      }
      return testCycle;
   }

   public JSONObject toJson()
   {
      JSONObject json = new JSONObject(  );
      try
      {
         json.put( "id", getId() );
         // JSONObject.put with a null value drops the key, so a cycle with a null name is written
         // without "name".
         json.put( "name", getName() );
      }
      catch (JSONException e)
      {

      }
      return json;
   }

   @Override
   public boolean equals( Object o )
   {
      if( this == o )
      {
         return true;
      }
      if( o == null || getClass() != o.getClass() )
      {
         return false;
      }

      TestCycle testCycle = (TestCycle) o;

      if( id != testCycle.id )
      {
         return false;
      }
      // Two null names count as equal; a null name and a non-null name do not.
      if( name != null ? !name.equals( testCycle.name ) : testCycle.name != null )
      {
         return false;
      }

      return true;
   }

   @Override
   public int hashCode()
   {
      int result = id;
      // Combines the fields with the usual 31 multiplier, consistent with equals. For example, id
      // 2 with a null name hashes to 62.
      result = ( 31 * result ) + (name != null ? name.hashCode() : 0);
      return result;
   }
}
