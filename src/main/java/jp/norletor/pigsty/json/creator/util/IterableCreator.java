/*
 * Walks an Iterable and passes each non-null element to Creator.create under the parent name with
 * "ListBean" appended. Nothing is generated for the Iterable itself, so this method always returns
 * null.
 */
package jp.norletor.pigsty.json.creator.util;

import java.util.Set;

import jp.norletor.pigsty.json.creator.Creator;
import jp.norletor.pigsty.json.creator.ICreator;
import jp.norletor.pigsty.json.util.Configration;

/**
 * ソース生成処理を提供します。
 * {@link Iterable}をデコードした値が1つでも存在する場合、値ごとに生成処理を行います
 *
 */
public class IterableCreator implements ICreator {
  /** {@link IterableCreator}インスタンスです。 */
  public static final IterableCreator INSTANCE = new IterableCreator();

  @SuppressWarnings("unchecked")
  @Override
  public String create(final Configration conf, final Object obj, final Set<String> has, final String name) throws Exception {
    final Iterable<Object> it = (Iterable<Object>)obj;
    // All elements share one name, e.g. "items" becomes "itemsListBean"; null elements are
    // skipped.
    for (final Object o : it) if (o != null) Creator.create(conf, o, has, name + "ListBean");
    return null;
  }

}
