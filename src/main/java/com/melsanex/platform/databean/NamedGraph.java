/*
 * Pairs a Graph with a name. title and subtitle stay null until assigned after construction.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.ui.draw.Graph;

class NamedGraph
{
   String name;
   String title;
   String subtitle;
   Graph graph;

   NamedGraph( String name, Graph graph )
   {
      this.name = name;
      this.graph = graph;
   }
}
