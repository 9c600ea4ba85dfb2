package app.route;

public final class CategoryFilter extends WrappingTileSource {
   private int mask = 0;
   private final short attributeIndex;

   public CategoryFilter(FilterContext ctx, short attr) {
      super(ctx);
      this.attributeIndex = attr;
   }

   /**
    * Bits are only ever set, and the boolean argument has no effect.
    */
   public final void setBit(short type, boolean set) {
      // Java masks the shift to its low 5 bits, so type 32 sets bit 0.
      this.mask |= 1 << type;
   }

   // Advances to the next tile whose category bit is not set in the mask.
   @Override
   public final boolean matches(GeometryVisitor tile) throws DatasetException {
      FilterContext ctx = this.getWrapped();
      short type = ctx.getNodeType().getFieldClass(this.attributeIndex).getSignatureCode();

      while(ctx.matches(tile)) {
         short cat;
         switch(type) {
         case 0:
         case 1:
            // Int values are cut to their low 16 bits.
            cat = (short)tile.getValueAt(this.attributeIndex);
            break;
         case 2:
         case 3:
         case 12:
            cat = tile.getShortValueAt(this.attributeIndex);
            break;
         case 4:
            cat = (short)tile.getByteValueAt(this.attributeIndex);
            break;
         default:
            throw new DatasetException("Unsupported attribute type in CategoryFilter");
         }

         // Example: category 3 tests bit 3 (value 8). A negative category such as -1 tests bit 31.
         if((1 << cat & this.mask) == 0) {
            return true;
         }
      }

      return false;
   }
}
