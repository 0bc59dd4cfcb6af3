/*
 * Mutable key-value pair whose equality and hash use both fields, with nulls allowed; changing a
 * field while the pair is in a hash collection changes its hash.
 */
package com.eldaren.email.codec;

public class Pair2<K, V>{
   public K key;
   public V value;

   public Pair2(K key, V value){
      this.key = key;
      this.value = value;
   }

   @Override
   public boolean equals(Object o){
      if(o instanceof Pair2){
         Pair2<?, ?> p = (Pair2<?, ?>) o;
         return objectsEqual(p.key, key) && objectsEqual(p.value, value);
      }
      return false;
   }

   private boolean objectsEqual(Object a, Object b){
      return a != null ? a.equals(b) : b == null;
   }

   @Override
   public int hashCode(){
      return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
   }
}
