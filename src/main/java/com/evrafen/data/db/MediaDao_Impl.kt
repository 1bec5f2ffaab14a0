/*
 * Maps three SQLite tables, media_items, search_history and downloads, to MediaItemEntity,
 * SearchHistoryEntity and DownloadEntity rows and back for the MediaDao interface. Writes go
 * through insert and update adapters built once in init, or through SQL statements prepared per
 * call, and each write runs inside a transaction on the shared RoomDatabase through
 * performSuspending. Reads either return a Flow from createFlow, which Room re-runs whenever its
 * named table is written, or run once through performSuspending on a read-only connection. Every
 * read takes the same path: prepare the statement, bind any arguments, resolve column indexes by
 * name, step through rows converting each column to an entity field, then close the statement in a
 * finally block.
 */
package com.evrafen.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements MediaDao over the one RoomDatabase handed in at construction. The adapters built in
 * init are created once and reused by every write, while connections are supplied per call by
 * performSuspending or createFlow.
 */
class MediaDao_Impl(__db: RoomDatabase) : MediaDao {
  /**
   * Database that every query and write is routed through; it supplies the connections and the
   * table-change tracking that createFlow listens to.
   */
  private val __db: RoomDatabase

  /**
   * Builds the upsert statement for media_items; only insertOrUpdate uses it.
   */
  private val __insertAdapterOfMediaItemEntity: EntityInsertAdapter<MediaItemEntity>

  /**
   * Only insertSearchQuery uses this adapter.
   */
  private val __insertAdapterOfSearchHistoryEntity: EntityInsertAdapter<SearchHistoryEntity>

  /**
   * Only insertDownload uses this adapter, and that method also needs the row id back.
   */
  private val __insertAdapterOfDownloadEntity: EntityInsertAdapter<DownloadEntity>

  /**
   * Rewrites every column of an existing media_items row matched by tmdbId; only update uses it.
   */
  private val __updateAdapterOfMediaItemEntity: EntityDeleteOrUpdateAdapter<MediaItemEntity>

  /**
   * Rewrites every column of an existing downloads row matched by id; only updateDownload uses it.
   */
  private val __updateAdapterOfDownloadEntity: EntityDeleteOrUpdateAdapter<DownloadEntity>
  /**
   * Assigns the database first, then builds the five adapters. Each adapter pairs a SQL string
   * from createQuery with a bind function, and the bind function's 1-based indexes must match the
   * order of the placeholders in that string.
   */
  init {
    this.__db = __db
    // INSERT OR REPLACE deletes any row that clashes with this one on a uniqueness constraint and
    // then writes this entity in full. A caller that wants to change one flag must therefore load
    // the row and carry every other field over, or those values are overwritten with whatever the
    // entity holds.
    this.__insertAdapterOfMediaItemEntity = object : EntityInsertAdapter<MediaItemEntity>() {
      // The statement has seventeen column names and seventeen placeholders. Adding a column means
      // adding its name here, one more '?', and a bind call at the matching index, all in the same
      // order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `media_items` (`tmdbId`,`mediaType`,`title`,`posterPath`,`backdropPath`,`voteAverage`,`releaseDate`,`overview`,`isFavorite`,`isWatchlist`,`isRecentlyWatched`,`lastWatchedTimestamp`,`watchedDurationMs`,`totalDurationMs`,`selectedSource`,`lastWatchedSeason`,`lastWatchedEpisode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds by position: index 1 is tmdbId and index 17 is lastWatchedEpisode, following the
      // column list above.
      protected override fun bind(statement: SQLiteStatement, entity: MediaItemEntity) {
        statement.bindLong(1, entity.tmdbId)
        statement.bindText(2, entity.mediaType)
        statement.bindText(3, entity.title)
        // Poster and backdrop paths are nullable, so each is copied to a local and bound as SQL
        // NULL when absent instead of being passed to bindText.
        val _tmpPosterPath: String? = entity.posterPath
        if (_tmpPosterPath == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPosterPath)
        }
        val _tmpBackdropPath: String? = entity.backdropPath
        if (_tmpBackdropPath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpBackdropPath)
        }
        // voteAverage is stored as a REAL. releaseDate and overview are non-null strings, so they
        // are bound as text without a null check.
        statement.bindDouble(6, entity.voteAverage)
        statement.bindText(7, entity.releaseDate)
        statement.bindText(8, entity.overview)
        // SQLite has no boolean type, so each flag is stored as 1 or 0; the readers below turn any
        // non-zero value back into true.
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        val _tmp_1: Int = if (entity.isWatchlist) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isRecentlyWatched) 1 else 0
        statement.bindLong(11, _tmp_2.toLong())
        // The timestamp and both durations are Longs bound directly. A watchedDurationMs greater
        // than 0 is what getContinueWatching later filters on.
        statement.bindLong(12, entity.lastWatchedTimestamp)
        statement.bindLong(13, entity.watchedDurationMs)
        statement.bindLong(14, entity.totalDurationMs)
        statement.bindText(15, entity.selectedSource)
        // Season and episode are Ints widened to Long for bindLong, and widening never loses a
        // value.
        statement.bindLong(16, entity.lastWatchedSeason.toLong())
        statement.bindLong(17, entity.lastWatchedEpisode.toLong())
      }
    }
    // Insert adapter for search_history. Under OR REPLACE, a row that clashes on a unique column
    // is replaced rather than causing an error.
    this.__insertAdapterOfSearchHistoryEntity = object :
        EntityInsertAdapter<SearchHistoryEntity>() {
      // nullif(?, 0) yields NULL when the bound id is 0 and the id itself otherwise, so an entity
      // built with id 0 never writes 0 into the id column. For example, id 0 stores NULL there,
      // while id 7 is written as 7.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `search_history` (`id`,`query`,`timestamp`) VALUES (nullif(?, 0),?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SearchHistoryEntity) {
        // The id is bound as given, including 0; the nullif in the SQL, not this code, decides
        // what 0 turns into.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.query)
        statement.bindLong(3, entity.timestamp)
      }
    }
    // Insert adapter for downloads with eighteen columns. It applies the same nullif rule to id as
    // search history, and OR REPLACE on conflicts.
    this.__insertAdapterOfDownloadEntity = object : EntityInsertAdapter<DownloadEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `downloads` (`id`,`tmdbId`,`mediaType`,`title`,`posterPath`,`backdropPath`,`seasonNumber`,`episodeNumber`,`streamUrl`,`mimeType`,`qualityLabel`,`downloadManagerId`,`downloadStatus`,`filePath`,`fileSizeFormatted`,`subtitlePath`,`subtitlesJson`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Index 1 is id and index 18 is timestamp; the nullable fields in between are bound as NULL
      // when absent.
      protected override fun bind(statement: SQLiteStatement, entity: DownloadEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.tmdbId)
        statement.bindText(3, entity.mediaType)
        statement.bindText(4, entity.title)
        val _tmpPosterPath: String? = entity.posterPath
        if (_tmpPosterPath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpPosterPath)
        }
        val _tmpBackdropPath: String? = entity.backdropPath
        if (_tmpBackdropPath == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpBackdropPath)
        }
        // Season and episode numbers are Ints widened to Long and stored as given, with no range
        // check.
        statement.bindLong(7, entity.seasonNumber.toLong())
        statement.bindLong(8, entity.episodeNumber.toLong())
        statement.bindText(9, entity.streamUrl)
        statement.bindText(10, entity.mimeType)
        statement.bindText(11, entity.qualityLabel)
        // downloadManagerId is a Long stored as an integer, and this class never interprets it.
        statement.bindLong(12, entity.downloadManagerId)
        // downloadStatus is free text: nothing here limits which strings may be stored, and
        // updateDownloadStatus and updateDownloadCompleted overwrite it later.
        statement.bindText(13, entity.downloadStatus)
        // filePath, fileSizeFormatted, subtitlePath and subtitlesJson may each be null, and each
        // gets its own null check so that a missing value becomes SQL NULL.
        val _tmpFilePath: String? = entity.filePath
        if (_tmpFilePath == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpFilePath)
        }
        val _tmpFileSizeFormatted: String? = entity.fileSizeFormatted
        if (_tmpFileSizeFormatted == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpFileSizeFormatted)
        }
        val _tmpSubtitlePath: String? = entity.subtitlePath
        if (_tmpSubtitlePath == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpSubtitlePath)
        }
        // subtitlesJson is stored as plain text; no parsing or validation happens in this class.
        val _tmpSubtitlesJson: String? = entity.subtitlesJson
        if (_tmpSubtitlesJson == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpSubtitlesJson)
        }
        statement.bindLong(18, entity.timestamp)
      }
    }
    // With UPDATE OR ABORT, if the new values break a constraint, SQLite stops the statement,
    // undoes its changes and raises an error that reaches the caller of update. When no row has
    // the given tmdbId, nothing is written and nothing is inserted.
    this.__updateAdapterOfMediaItemEntity = object : EntityDeleteOrUpdateAdapter<MediaItemEntity>() {
      // The SET list has the same seventeen columns as the insert, plus the WHERE placeholder,
      // giving eighteen positions.
      protected override fun createQuery(): String = "UPDATE OR ABORT `media_items` SET `tmdbId` = ?,`mediaType` = ?,`title` = ?,`posterPath` = ?,`backdropPath` = ?,`voteAverage` = ?,`releaseDate` = ?,`overview` = ?,`isFavorite` = ?,`isWatchlist` = ?,`isRecentlyWatched` = ?,`lastWatchedTimestamp` = ?,`watchedDurationMs` = ?,`totalDurationMs` = ?,`selectedSource` = ?,`lastWatchedSeason` = ?,`lastWatchedEpisode` = ? WHERE `tmdbId` = ?"

      // Positions 1 to 17 repeat the insert binding exactly, so keep the two in step when columns
      // change.
      protected override fun bind(statement: SQLiteStatement, entity: MediaItemEntity) {
        statement.bindLong(1, entity.tmdbId)
        statement.bindText(2, entity.mediaType)
        statement.bindText(3, entity.title)
        val _tmpPosterPath: String? = entity.posterPath
        if (_tmpPosterPath == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPosterPath)
        }
        val _tmpBackdropPath: String? = entity.backdropPath
        if (_tmpBackdropPath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpBackdropPath)
        }
        statement.bindDouble(6, entity.voteAverage)
        statement.bindText(7, entity.releaseDate)
        statement.bindText(8, entity.overview)
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        val _tmp_1: Int = if (entity.isWatchlist) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isRecentlyWatched) 1 else 0
        statement.bindLong(11, _tmp_2.toLong())
        statement.bindLong(12, entity.lastWatchedTimestamp)
        statement.bindLong(13, entity.watchedDurationMs)
        statement.bindLong(14, entity.totalDurationMs)
        statement.bindText(15, entity.selectedSource)
        statement.bindLong(16, entity.lastWatchedSeason.toLong())
        statement.bindLong(17, entity.lastWatchedEpisode.toLong())
        // Position 18 is the WHERE key and is bound from the same tmdbId as position 1. An update
        // therefore rewrites tmdbId with its own value and cannot move a row to another id.
        statement.bindLong(18, entity.tmdbId)
      }
    }
    // Same pattern for downloads: eighteen SET values, then the id in the WHERE clause. A missing
    // id changes nothing, and a constraint breach aborts with an error.
    this.__updateAdapterOfDownloadEntity = object : EntityDeleteOrUpdateAdapter<DownloadEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `downloads` SET `id` = ?,`tmdbId` = ?,`mediaType` = ?,`title` = ?,`posterPath` = ?,`backdropPath` = ?,`seasonNumber` = ?,`episodeNumber` = ?,`streamUrl` = ?,`mimeType` = ?,`qualityLabel` = ?,`downloadManagerId` = ?,`downloadStatus` = ?,`filePath` = ?,`fileSizeFormatted` = ?,`subtitlePath` = ?,`subtitlesJson` = ?,`timestamp` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DownloadEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.tmdbId)
        statement.bindText(3, entity.mediaType)
        statement.bindText(4, entity.title)
        val _tmpPosterPath: String? = entity.posterPath
        if (_tmpPosterPath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpPosterPath)
        }
        val _tmpBackdropPath: String? = entity.backdropPath
        if (_tmpBackdropPath == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpBackdropPath)
        }
        statement.bindLong(7, entity.seasonNumber.toLong())
        statement.bindLong(8, entity.episodeNumber.toLong())
        statement.bindText(9, entity.streamUrl)
        statement.bindText(10, entity.mimeType)
        statement.bindText(11, entity.qualityLabel)
        statement.bindLong(12, entity.downloadManagerId)
        statement.bindText(13, entity.downloadStatus)
        val _tmpFilePath: String? = entity.filePath
        if (_tmpFilePath == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpFilePath)
        }
        val _tmpFileSizeFormatted: String? = entity.fileSizeFormatted
        if (_tmpFileSizeFormatted == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpFileSizeFormatted)
        }
        val _tmpSubtitlePath: String? = entity.subtitlePath
        if (_tmpSubtitlePath == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpSubtitlePath)
        }
        val _tmpSubtitlesJson: String? = entity.subtitlesJson
        if (_tmpSubtitlesJson == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpSubtitlesJson)
        }
        statement.bindLong(18, entity.timestamp)
        // Position 19 is the WHERE key and matches position 1, so the row keeps its id. For id 0
        // this matches only a row whose id is 0, unlike the insert, where 0 becomes NULL.
        statement.bindLong(19, entity.id)
      }
    }
  }

  /**
   * performSuspending(__db, false, true) runs the block on a writable connection inside a
   * transaction. Once it commits, Room marks media_items as changed, which makes every Flow from
   * the readers below re-run its query.
   */
  public override suspend fun insertOrUpdate(item: MediaItemEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMediaItemEntity.insert(_connection, item)
  }

  /**
   * Nothing here checks for an existing row with the same query text. Whether a repeat adds a row
   * or replaces one depends only on the table's constraints and the id passed.
   */
  public override suspend fun insertSearchQuery(search: SearchHistoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSearchHistoryEntity.insert(_connection, search)
  }

  /**
   * insertAndReturnId gives back the row id of the row just written, and the block returns it as
   * the Long result of the call.
   */
  public override suspend fun insertDownload(download: DownloadEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfDownloadEntity.insertAndReturnId(_connection, download)
    _result
  }

  /**
   * handle runs the UPDATE for this one entity. The Unit return type means the caller gets no row
   * count, so an update that matched nothing looks the same as one that did.
   */
  public override suspend fun update(item: MediaItemEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfMediaItemEntity.handle(_connection, item)
  }

  /**
   * Whole-row update of a download matched by id, writing all eighteen columns. The targeted
   * updates further down change only the columns they name.
   */
  public override suspend fun updateDownload(download: DownloadEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfDownloadEntity.handle(_connection, download)
  }

  /**
   * createFlow(__db, false, arrayOf("media_items")) runs the block now and again after every
   * committed write to media_items. It emits a fresh list each time, including after writes that
   * leave the favorites unchanged.
   */
  public override fun getFavorites(): Flow<List<MediaItemEntity>> {
    // Rows come newest lastWatchedTimestamp first, and tmdbId DESC breaks ties. For example, two
    // favorites that both have timestamp 0, with ids 550 and 13, come out as 550 then 13, in the
    // same order on every emission.
    val _sql: String = "SELECT * FROM media_items WHERE isFavorite = 1 ORDER BY lastWatchedTimestamp DESC, tmdbId DESC"
    return createFlow(__db, false, arrayOf("media_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are looked up by name once per run, so the code does not depend on the
        // column order of SELECT *. A missing column throws before any row is read.
        val _columnIndexOfTmdbId: Int = getColumnIndexOrThrow(_stmt, "tmdbId")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfBackdropPath: Int = getColumnIndexOrThrow(_stmt, "backdropPath")
        val _columnIndexOfVoteAverage: Int = getColumnIndexOrThrow(_stmt, "voteAverage")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "releaseDate")
        val _columnIndexOfOverview: Int = getColumnIndexOrThrow(_stmt, "overview")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsWatchlist: Int = getColumnIndexOrThrow(_stmt, "isWatchlist")
        val _columnIndexOfIsRecentlyWatched: Int = getColumnIndexOrThrow(_stmt, "isRecentlyWatched")
        val _columnIndexOfLastWatchedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastWatchedTimestamp")
        val _columnIndexOfWatchedDurationMs: Int = getColumnIndexOrThrow(_stmt, "watchedDurationMs")
        val _columnIndexOfTotalDurationMs: Int = getColumnIndexOrThrow(_stmt, "totalDurationMs")
        val _columnIndexOfSelectedSource: Int = getColumnIndexOrThrow(_stmt, "selectedSource")
        val _columnIndexOfLastWatchedSeason: Int = getColumnIndexOrThrow(_stmt, "lastWatchedSeason")
        val _columnIndexOfLastWatchedEpisode: Int = getColumnIndexOrThrow(_stmt, "lastWatchedEpisode")
        // With no matching rows the loop never runs and an empty list is emitted, never null.
        val _result: MutableList<MediaItemEntity> = mutableListOf()
        // step advances to the next row and returns false after the last one.
        while (_stmt.step()) {
          val _item: MediaItemEntity
          val _tmpTmdbId: Long
          // tmdbId, mediaType and title are read without a null check because they are non-null in
          // the entity.
          _tmpTmdbId = _stmt.getLong(_columnIndexOfTmdbId)
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPosterPath: String?
          if (_stmt.isNull(_columnIndexOfPosterPath)) {
            _tmpPosterPath = null
          } else {
            _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          }
          val _tmpBackdropPath: String?
          if (_stmt.isNull(_columnIndexOfBackdropPath)) {
            _tmpBackdropPath = null
          } else {
            _tmpBackdropPath = _stmt.getText(_columnIndexOfBackdropPath)
          }
          val _tmpVoteAverage: Double
          _tmpVoteAverage = _stmt.getDouble(_columnIndexOfVoteAverage)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpOverview: String
          _tmpOverview = _stmt.getText(_columnIndexOfOverview)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          // Flags are read as integers, and any non-zero value means true. For example, a stored 2
          // reads back as true and is written as 1 on the next save.
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsWatchlist: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsWatchlist).toInt()
          _tmpIsWatchlist = _tmp_1 != 0
          val _tmpIsRecentlyWatched: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsRecentlyWatched).toInt()
          _tmpIsRecentlyWatched = _tmp_2 != 0
          val _tmpLastWatchedTimestamp: Long
          _tmpLastWatchedTimestamp = _stmt.getLong(_columnIndexOfLastWatchedTimestamp)
          val _tmpWatchedDurationMs: Long
          _tmpWatchedDurationMs = _stmt.getLong(_columnIndexOfWatchedDurationMs)
          val _tmpTotalDurationMs: Long
          _tmpTotalDurationMs = _stmt.getLong(_columnIndexOfTotalDurationMs)
          val _tmpSelectedSource: String
          _tmpSelectedSource = _stmt.getText(_columnIndexOfSelectedSource)
          val _tmpLastWatchedSeason: Int
          // Season and episode are narrowed from Long to Int with toInt, which keeps only the low
          // 32 bits. Values written through the adapters above came from Ints, so they round-trip
          // unchanged.
          _tmpLastWatchedSeason = _stmt.getLong(_columnIndexOfLastWatchedSeason).toInt()
          val _tmpLastWatchedEpisode: Int
          _tmpLastWatchedEpisode = _stmt.getLong(_columnIndexOfLastWatchedEpisode).toInt()
          // Arguments are positional, in the order of the entity constructor. Neighbouring fields
          // of the same type, such as isFavorite and isWatchlist, would be silently swapped if
          // that order changed without this call changing too.
          _item = MediaItemEntity(_tmpTmdbId,_tmpMediaType,_tmpTitle,_tmpPosterPath,_tmpBackdropPath,_tmpVoteAverage,_tmpReleaseDate,_tmpOverview,_tmpIsFavorite,_tmpIsWatchlist,_tmpIsRecentlyWatched,_tmpLastWatchedTimestamp,_tmpWatchedDurationMs,_tmpTotalDurationMs,_tmpSelectedSource,_tmpLastWatchedSeason,_tmpLastWatchedEpisode)
          _result.add(_item)
        }
        // The list is the value of the try block, so it is returned after the finally block has
        // closed the statement.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same read as getFavorites, but filtered on isWatchlist, with the same tie-break on tmdbId. It
   * too re-runs on any write to media_items.
   */
  public override fun getWatchlist(): Flow<List<MediaItemEntity>> {
    val _sql: String = "SELECT * FROM media_items WHERE isWatchlist = 1 ORDER BY lastWatchedTimestamp DESC, tmdbId DESC"
    return createFlow(__db, false, arrayOf("media_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTmdbId: Int = getColumnIndexOrThrow(_stmt, "tmdbId")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfBackdropPath: Int = getColumnIndexOrThrow(_stmt, "backdropPath")
        val _columnIndexOfVoteAverage: Int = getColumnIndexOrThrow(_stmt, "voteAverage")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "releaseDate")
        val _columnIndexOfOverview: Int = getColumnIndexOrThrow(_stmt, "overview")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsWatchlist: Int = getColumnIndexOrThrow(_stmt, "isWatchlist")
        val _columnIndexOfIsRecentlyWatched: Int = getColumnIndexOrThrow(_stmt, "isRecentlyWatched")
        val _columnIndexOfLastWatchedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastWatchedTimestamp")
        val _columnIndexOfWatchedDurationMs: Int = getColumnIndexOrThrow(_stmt, "watchedDurationMs")
        val _columnIndexOfTotalDurationMs: Int = getColumnIndexOrThrow(_stmt, "totalDurationMs")
        val _columnIndexOfSelectedSource: Int = getColumnIndexOrThrow(_stmt, "selectedSource")
        val _columnIndexOfLastWatchedSeason: Int = getColumnIndexOrThrow(_stmt, "lastWatchedSeason")
        val _columnIndexOfLastWatchedEpisode: Int = getColumnIndexOrThrow(_stmt, "lastWatchedEpisode")
        // Emits an empty list when no item has its watchlist flag set.
        val _result: MutableList<MediaItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MediaItemEntity
          val _tmpTmdbId: Long
          _tmpTmdbId = _stmt.getLong(_columnIndexOfTmdbId)
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPosterPath: String?
          if (_stmt.isNull(_columnIndexOfPosterPath)) {
            _tmpPosterPath = null
          } else {
            _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          }
          val _tmpBackdropPath: String?
          if (_stmt.isNull(_columnIndexOfBackdropPath)) {
            _tmpBackdropPath = null
          } else {
            _tmpBackdropPath = _stmt.getText(_columnIndexOfBackdropPath)
          }
          val _tmpVoteAverage: Double
          _tmpVoteAverage = _stmt.getDouble(_columnIndexOfVoteAverage)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpOverview: String
          _tmpOverview = _stmt.getText(_columnIndexOfOverview)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsWatchlist: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsWatchlist).toInt()
          _tmpIsWatchlist = _tmp_1 != 0
          val _tmpIsRecentlyWatched: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsRecentlyWatched).toInt()
          _tmpIsRecentlyWatched = _tmp_2 != 0
          val _tmpLastWatchedTimestamp: Long
          _tmpLastWatchedTimestamp = _stmt.getLong(_columnIndexOfLastWatchedTimestamp)
          val _tmpWatchedDurationMs: Long
          _tmpWatchedDurationMs = _stmt.getLong(_columnIndexOfWatchedDurationMs)
          val _tmpTotalDurationMs: Long
          _tmpTotalDurationMs = _stmt.getLong(_columnIndexOfTotalDurationMs)
          val _tmpSelectedSource: String
          _tmpSelectedSource = _stmt.getText(_columnIndexOfSelectedSource)
          val _tmpLastWatchedSeason: Int
          _tmpLastWatchedSeason = _stmt.getLong(_columnIndexOfLastWatchedSeason).toInt()
          val _tmpLastWatchedEpisode: Int
          _tmpLastWatchedEpisode = _stmt.getLong(_columnIndexOfLastWatchedEpisode).toInt()
          _item = MediaItemEntity(_tmpTmdbId,_tmpMediaType,_tmpTitle,_tmpPosterPath,_tmpBackdropPath,_tmpVoteAverage,_tmpReleaseDate,_tmpOverview,_tmpIsFavorite,_tmpIsWatchlist,_tmpIsRecentlyWatched,_tmpLastWatchedTimestamp,_tmpWatchedDurationMs,_tmpTotalDurationMs,_tmpSelectedSource,_tmpLastWatchedSeason,_tmpLastWatchedEpisode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns recently watched items, newest lastWatchedTimestamp first, at most 30. There is no
   * tie-break, so rows with equal timestamps may come out in whatever order SQLite returns them.
   */
  public override fun getRecentlyWatched(): Flow<List<MediaItemEntity>> {
    // With 45 flagged rows, only the 30 newest are emitted. The older rows stay in the table and
    // come back into the list once newer rows lose the flag.
    val _sql: String = "SELECT * FROM media_items WHERE isRecentlyWatched = 1 ORDER BY lastWatchedTimestamp DESC LIMIT 30"
    return createFlow(__db, false, arrayOf("media_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTmdbId: Int = getColumnIndexOrThrow(_stmt, "tmdbId")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfBackdropPath: Int = getColumnIndexOrThrow(_stmt, "backdropPath")
        val _columnIndexOfVoteAverage: Int = getColumnIndexOrThrow(_stmt, "voteAverage")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "releaseDate")
        val _columnIndexOfOverview: Int = getColumnIndexOrThrow(_stmt, "overview")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsWatchlist: Int = getColumnIndexOrThrow(_stmt, "isWatchlist")
        val _columnIndexOfIsRecentlyWatched: Int = getColumnIndexOrThrow(_stmt, "isRecentlyWatched")
        val _columnIndexOfLastWatchedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastWatchedTimestamp")
        val _columnIndexOfWatchedDurationMs: Int = getColumnIndexOrThrow(_stmt, "watchedDurationMs")
        val _columnIndexOfTotalDurationMs: Int = getColumnIndexOrThrow(_stmt, "totalDurationMs")
        val _columnIndexOfSelectedSource: Int = getColumnIndexOrThrow(_stmt, "selectedSource")
        val _columnIndexOfLastWatchedSeason: Int = getColumnIndexOrThrow(_stmt, "lastWatchedSeason")
        val _columnIndexOfLastWatchedEpisode: Int = getColumnIndexOrThrow(_stmt, "lastWatchedEpisode")
        // Emits an empty list when nothing is flagged. The SQL limit ends the step loop after 30
        // rows at most.
        val _result: MutableList<MediaItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MediaItemEntity
          val _tmpTmdbId: Long
          _tmpTmdbId = _stmt.getLong(_columnIndexOfTmdbId)
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPosterPath: String?
          if (_stmt.isNull(_columnIndexOfPosterPath)) {
            _tmpPosterPath = null
          } else {
            _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          }
          val _tmpBackdropPath: String?
          if (_stmt.isNull(_columnIndexOfBackdropPath)) {
            _tmpBackdropPath = null
          } else {
            _tmpBackdropPath = _stmt.getText(_columnIndexOfBackdropPath)
          }
          val _tmpVoteAverage: Double
          _tmpVoteAverage = _stmt.getDouble(_columnIndexOfVoteAverage)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpOverview: String
          _tmpOverview = _stmt.getText(_columnIndexOfOverview)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsWatchlist: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsWatchlist).toInt()
          _tmpIsWatchlist = _tmp_1 != 0
          val _tmpIsRecentlyWatched: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsRecentlyWatched).toInt()
          _tmpIsRecentlyWatched = _tmp_2 != 0
          val _tmpLastWatchedTimestamp: Long
          _tmpLastWatchedTimestamp = _stmt.getLong(_columnIndexOfLastWatchedTimestamp)
          val _tmpWatchedDurationMs: Long
          _tmpWatchedDurationMs = _stmt.getLong(_columnIndexOfWatchedDurationMs)
          val _tmpTotalDurationMs: Long
          _tmpTotalDurationMs = _stmt.getLong(_columnIndexOfTotalDurationMs)
          val _tmpSelectedSource: String
          _tmpSelectedSource = _stmt.getText(_columnIndexOfSelectedSource)
          val _tmpLastWatchedSeason: Int
          _tmpLastWatchedSeason = _stmt.getLong(_columnIndexOfLastWatchedSeason).toInt()
          val _tmpLastWatchedEpisode: Int
          _tmpLastWatchedEpisode = _stmt.getLong(_columnIndexOfLastWatchedEpisode).toInt()
          _item = MediaItemEntity(_tmpTmdbId,_tmpMediaType,_tmpTitle,_tmpPosterPath,_tmpBackdropPath,_tmpVoteAverage,_tmpReleaseDate,_tmpOverview,_tmpIsFavorite,_tmpIsWatchlist,_tmpIsRecentlyWatched,_tmpLastWatchedTimestamp,_tmpWatchedDurationMs,_tmpTotalDurationMs,_tmpSelectedSource,_tmpLastWatchedSeason,_tmpLastWatchedEpisode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the recently watched items that have saved progress, at most 20, newest first.
   */
  public override fun getContinueWatching(): Flow<List<MediaItemEntity>> {
    // watchedDurationMs > 0 drops items with no recorded progress. For example, an item with
    // isRecentlyWatched = 1 and watchedDurationMs = 0 shows in getRecentlyWatched but not here.
    // totalDurationMs plays no part in the filter, so an item whose watched time equals its total
    // still appears.
    val _sql: String = "SELECT * FROM media_items WHERE isRecentlyWatched = 1 AND watchedDurationMs > 0 ORDER BY lastWatchedTimestamp DESC LIMIT 20"
    return createFlow(__db, false, arrayOf("media_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTmdbId: Int = getColumnIndexOrThrow(_stmt, "tmdbId")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfBackdropPath: Int = getColumnIndexOrThrow(_stmt, "backdropPath")
        val _columnIndexOfVoteAverage: Int = getColumnIndexOrThrow(_stmt, "voteAverage")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "releaseDate")
        val _columnIndexOfOverview: Int = getColumnIndexOrThrow(_stmt, "overview")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsWatchlist: Int = getColumnIndexOrThrow(_stmt, "isWatchlist")
        val _columnIndexOfIsRecentlyWatched: Int = getColumnIndexOrThrow(_stmt, "isRecentlyWatched")
        val _columnIndexOfLastWatchedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastWatchedTimestamp")
        val _columnIndexOfWatchedDurationMs: Int = getColumnIndexOrThrow(_stmt, "watchedDurationMs")
        val _columnIndexOfTotalDurationMs: Int = getColumnIndexOrThrow(_stmt, "totalDurationMs")
        val _columnIndexOfSelectedSource: Int = getColumnIndexOrThrow(_stmt, "selectedSource")
        val _columnIndexOfLastWatchedSeason: Int = getColumnIndexOrThrow(_stmt, "lastWatchedSeason")
        val _columnIndexOfLastWatchedEpisode: Int = getColumnIndexOrThrow(_stmt, "lastWatchedEpisode")
        // Emits an empty list when no recently watched item has progress above zero.
        val _result: MutableList<MediaItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MediaItemEntity
          val _tmpTmdbId: Long
          _tmpTmdbId = _stmt.getLong(_columnIndexOfTmdbId)
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPosterPath: String?
          if (_stmt.isNull(_columnIndexOfPosterPath)) {
            _tmpPosterPath = null
          } else {
            _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          }
          val _tmpBackdropPath: String?
          if (_stmt.isNull(_columnIndexOfBackdropPath)) {
            _tmpBackdropPath = null
          } else {
            _tmpBackdropPath = _stmt.getText(_columnIndexOfBackdropPath)
          }
          val _tmpVoteAverage: Double
          _tmpVoteAverage = _stmt.getDouble(_columnIndexOfVoteAverage)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpOverview: String
          _tmpOverview = _stmt.getText(_columnIndexOfOverview)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsWatchlist: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsWatchlist).toInt()
          _tmpIsWatchlist = _tmp_1 != 0
          val _tmpIsRecentlyWatched: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsRecentlyWatched).toInt()
          _tmpIsRecentlyWatched = _tmp_2 != 0
          val _tmpLastWatchedTimestamp: Long
          _tmpLastWatchedTimestamp = _stmt.getLong(_columnIndexOfLastWatchedTimestamp)
          val _tmpWatchedDurationMs: Long
          _tmpWatchedDurationMs = _stmt.getLong(_columnIndexOfWatchedDurationMs)
          val _tmpTotalDurationMs: Long
          _tmpTotalDurationMs = _stmt.getLong(_columnIndexOfTotalDurationMs)
          val _tmpSelectedSource: String
          _tmpSelectedSource = _stmt.getText(_columnIndexOfSelectedSource)
          val _tmpLastWatchedSeason: Int
          _tmpLastWatchedSeason = _stmt.getLong(_columnIndexOfLastWatchedSeason).toInt()
          val _tmpLastWatchedEpisode: Int
          _tmpLastWatchedEpisode = _stmt.getLong(_columnIndexOfLastWatchedEpisode).toInt()
          _item = MediaItemEntity(_tmpTmdbId,_tmpMediaType,_tmpTitle,_tmpPosterPath,_tmpBackdropPath,_tmpVoteAverage,_tmpReleaseDate,_tmpOverview,_tmpIsFavorite,_tmpIsWatchlist,_tmpIsRecentlyWatched,_tmpLastWatchedTimestamp,_tmpWatchedDurationMs,_tmpTotalDurationMs,_tmpSelectedSource,_tmpLastWatchedSeason,_tmpLastWatchedEpisode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observes one item: emits the row with this tmdbId, or null when none exists. It emits again
   * after any write to media_items, including a delete that turns the value back to null.
   */
  public override fun getMediaItemFlow(tmdbId: Long): Flow<MediaItemEntity?> {
    val _sql: String = "SELECT * FROM media_items WHERE tmdbId = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("media_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The argument is bound inside the block, so each re-run binds the same tmdbId to a
        // freshly prepared statement; a different id needs a new flow.
        _stmt.bindLong(_argIndex, tmdbId)
        val _columnIndexOfTmdbId: Int = getColumnIndexOrThrow(_stmt, "tmdbId")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfBackdropPath: Int = getColumnIndexOrThrow(_stmt, "backdropPath")
        val _columnIndexOfVoteAverage: Int = getColumnIndexOrThrow(_stmt, "voteAverage")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "releaseDate")
        val _columnIndexOfOverview: Int = getColumnIndexOrThrow(_stmt, "overview")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsWatchlist: Int = getColumnIndexOrThrow(_stmt, "isWatchlist")
        val _columnIndexOfIsRecentlyWatched: Int = getColumnIndexOrThrow(_stmt, "isRecentlyWatched")
        val _columnIndexOfLastWatchedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastWatchedTimestamp")
        val _columnIndexOfWatchedDurationMs: Int = getColumnIndexOrThrow(_stmt, "watchedDurationMs")
        val _columnIndexOfTotalDurationMs: Int = getColumnIndexOrThrow(_stmt, "totalDurationMs")
        val _columnIndexOfSelectedSource: Int = getColumnIndexOrThrow(_stmt, "selectedSource")
        val _columnIndexOfLastWatchedSeason: Int = getColumnIndexOrThrow(_stmt, "lastWatchedSeason")
        val _columnIndexOfLastWatchedEpisode: Int = getColumnIndexOrThrow(_stmt, "lastWatchedEpisode")
        // A single step decides the result: a row means it is converted, and no row means null.
        // LIMIT 1 in the SQL ensures there is never a second row to read.
        val _result: MediaItemEntity?
        if (_stmt.step()) {
          val _tmpTmdbId: Long
          _tmpTmdbId = _stmt.getLong(_columnIndexOfTmdbId)
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPosterPath: String?
          if (_stmt.isNull(_columnIndexOfPosterPath)) {
            _tmpPosterPath = null
          } else {
            _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          }
          val _tmpBackdropPath: String?
          if (_stmt.isNull(_columnIndexOfBackdropPath)) {
            _tmpBackdropPath = null
          } else {
            _tmpBackdropPath = _stmt.getText(_columnIndexOfBackdropPath)
          }
          val _tmpVoteAverage: Double
          _tmpVoteAverage = _stmt.getDouble(_columnIndexOfVoteAverage)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpOverview: String
          _tmpOverview = _stmt.getText(_columnIndexOfOverview)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsWatchlist: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsWatchlist).toInt()
          _tmpIsWatchlist = _tmp_1 != 0
          val _tmpIsRecentlyWatched: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsRecentlyWatched).toInt()
          _tmpIsRecentlyWatched = _tmp_2 != 0
          val _tmpLastWatchedTimestamp: Long
          _tmpLastWatchedTimestamp = _stmt.getLong(_columnIndexOfLastWatchedTimestamp)
          val _tmpWatchedDurationMs: Long
          _tmpWatchedDurationMs = _stmt.getLong(_columnIndexOfWatchedDurationMs)
          val _tmpTotalDurationMs: Long
          _tmpTotalDurationMs = _stmt.getLong(_columnIndexOfTotalDurationMs)
          val _tmpSelectedSource: String
          _tmpSelectedSource = _stmt.getText(_columnIndexOfSelectedSource)
          val _tmpLastWatchedSeason: Int
          _tmpLastWatchedSeason = _stmt.getLong(_columnIndexOfLastWatchedSeason).toInt()
          val _tmpLastWatchedEpisode: Int
          _tmpLastWatchedEpisode = _stmt.getLong(_columnIndexOfLastWatchedEpisode).toInt()
          _result = MediaItemEntity(_tmpTmdbId,_tmpMediaType,_tmpTitle,_tmpPosterPath,_tmpBackdropPath,_tmpVoteAverage,_tmpReleaseDate,_tmpOverview,_tmpIsFavorite,_tmpIsWatchlist,_tmpIsRecentlyWatched,_tmpLastWatchedTimestamp,_tmpWatchedDurationMs,_tmpTotalDurationMs,_tmpSelectedSource,_tmpLastWatchedSeason,_tmpLastWatchedEpisode)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of getMediaItemFlow. performSuspending(__db, true, false) runs the query once on
   * a read-only connection without a transaction, and returns the row or null.
   */
  public override suspend fun getMediaItem(tmdbId: Long): MediaItemEntity? {
    val _sql: String = "SELECT * FROM media_items WHERE tmdbId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tmdbId)
        val _columnIndexOfTmdbId: Int = getColumnIndexOrThrow(_stmt, "tmdbId")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfBackdropPath: Int = getColumnIndexOrThrow(_stmt, "backdropPath")
        val _columnIndexOfVoteAverage: Int = getColumnIndexOrThrow(_stmt, "voteAverage")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "releaseDate")
        val _columnIndexOfOverview: Int = getColumnIndexOrThrow(_stmt, "overview")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsWatchlist: Int = getColumnIndexOrThrow(_stmt, "isWatchlist")
        val _columnIndexOfIsRecentlyWatched: Int = getColumnIndexOrThrow(_stmt, "isRecentlyWatched")
        val _columnIndexOfLastWatchedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastWatchedTimestamp")
        val _columnIndexOfWatchedDurationMs: Int = getColumnIndexOrThrow(_stmt, "watchedDurationMs")
        val _columnIndexOfTotalDurationMs: Int = getColumnIndexOrThrow(_stmt, "totalDurationMs")
        val _columnIndexOfSelectedSource: Int = getColumnIndexOrThrow(_stmt, "selectedSource")
        val _columnIndexOfLastWatchedSeason: Int = getColumnIndexOrThrow(_stmt, "lastWatchedSeason")
        val _columnIndexOfLastWatchedEpisode: Int = getColumnIndexOrThrow(_stmt, "lastWatchedEpisode")
        // Null when no row has this tmdbId, for example after cleanOrphan removed it.
        val _result: MediaItemEntity?
        if (_stmt.step()) {
          val _tmpTmdbId: Long
          _tmpTmdbId = _stmt.getLong(_columnIndexOfTmdbId)
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPosterPath: String?
          if (_stmt.isNull(_columnIndexOfPosterPath)) {
            _tmpPosterPath = null
          } else {
            _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          }
          val _tmpBackdropPath: String?
          if (_stmt.isNull(_columnIndexOfBackdropPath)) {
            _tmpBackdropPath = null
          } else {
            _tmpBackdropPath = _stmt.getText(_columnIndexOfBackdropPath)
          }
          val _tmpVoteAverage: Double
          _tmpVoteAverage = _stmt.getDouble(_columnIndexOfVoteAverage)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpOverview: String
          _tmpOverview = _stmt.getText(_columnIndexOfOverview)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsWatchlist: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsWatchlist).toInt()
          _tmpIsWatchlist = _tmp_1 != 0
          val _tmpIsRecentlyWatched: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsRecentlyWatched).toInt()
          _tmpIsRecentlyWatched = _tmp_2 != 0
          val _tmpLastWatchedTimestamp: Long
          _tmpLastWatchedTimestamp = _stmt.getLong(_columnIndexOfLastWatchedTimestamp)
          val _tmpWatchedDurationMs: Long
          _tmpWatchedDurationMs = _stmt.getLong(_columnIndexOfWatchedDurationMs)
          val _tmpTotalDurationMs: Long
          _tmpTotalDurationMs = _stmt.getLong(_columnIndexOfTotalDurationMs)
          val _tmpSelectedSource: String
          _tmpSelectedSource = _stmt.getText(_columnIndexOfSelectedSource)
          val _tmpLastWatchedSeason: Int
          _tmpLastWatchedSeason = _stmt.getLong(_columnIndexOfLastWatchedSeason).toInt()
          val _tmpLastWatchedEpisode: Int
          _tmpLastWatchedEpisode = _stmt.getLong(_columnIndexOfLastWatchedEpisode).toInt()
          _result = MediaItemEntity(_tmpTmdbId,_tmpMediaType,_tmpTitle,_tmpPosterPath,_tmpBackdropPath,_tmpVoteAverage,_tmpReleaseDate,_tmpOverview,_tmpIsFavorite,_tmpIsWatchlist,_tmpIsRecentlyWatched,_tmpLastWatchedTimestamp,_tmpWatchedDurationMs,_tmpTotalDurationMs,_tmpSelectedSource,_tmpLastWatchedSeason,_tmpLastWatchedEpisode)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits up to 15 search rows, newest timestamp first, and re-runs on every write to
   * search_history. Equal timestamps have no tie-break here, unlike deleteOldSearchHistory, which
   * orders ties by id.
   */
  public override fun getSearchHistory(): Flow<List<SearchHistoryEntity>> {
    val _sql: String = "SELECT * FROM search_history ORDER BY timestamp DESC LIMIT 15"
    return createFlow(__db, false, arrayOf("search_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfQuery: Int = getColumnIndexOrThrow(_stmt, "query")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        // Emits an empty list when the history has no rows, for example right after
        // clearSearchHistory.
        val _result: MutableList<SearchHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SearchHistoryEntity
          val _tmpId: Long
          // All three columns are read without null checks because the entity holds non-null
          // values.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpQuery: String
          _tmpQuery = _stmt.getText(_columnIndexOfQuery)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = SearchHistoryEntity(_tmpId,_tmpQuery,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every download, newest timestamp first, with no limit. It re-emits after any write to
   * downloads, including status and file-size updates.
   */
  public override fun getAllDownloads(): Flow<List<DownloadEntity>> {
    val _sql: String = "SELECT * FROM downloads ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("downloads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTmdbId: Int = getColumnIndexOrThrow(_stmt, "tmdbId")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfBackdropPath: Int = getColumnIndexOrThrow(_stmt, "backdropPath")
        val _columnIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfQualityLabel: Int = getColumnIndexOrThrow(_stmt, "qualityLabel")
        val _columnIndexOfDownloadManagerId: Int = getColumnIndexOrThrow(_stmt, "downloadManagerId")
        val _columnIndexOfDownloadStatus: Int = getColumnIndexOrThrow(_stmt, "downloadStatus")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfFileSizeFormatted: Int = getColumnIndexOrThrow(_stmt, "fileSizeFormatted")
        val _columnIndexOfSubtitlePath: Int = getColumnIndexOrThrow(_stmt, "subtitlePath")
        val _columnIndexOfSubtitlesJson: Int = getColumnIndexOrThrow(_stmt, "subtitlesJson")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        // Emits an empty list when there are no downloads.
        val _result: MutableList<DownloadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTmdbId: Long
          _tmpTmdbId = _stmt.getLong(_columnIndexOfTmdbId)
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPosterPath: String?
          if (_stmt.isNull(_columnIndexOfPosterPath)) {
            _tmpPosterPath = null
          } else {
            _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          }
          val _tmpBackdropPath: String?
          if (_stmt.isNull(_columnIndexOfBackdropPath)) {
            _tmpBackdropPath = null
          } else {
            _tmpBackdropPath = _stmt.getText(_columnIndexOfBackdropPath)
          }
          val _tmpSeasonNumber: Int
          // Season and episode numbers are narrowed back to Int, the inverse of the widening in
          // the adapters.
          _tmpSeasonNumber = _stmt.getLong(_columnIndexOfSeasonNumber).toInt()
          val _tmpEpisodeNumber: Int
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpQualityLabel: String
          _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel)
          val _tmpDownloadManagerId: Long
          _tmpDownloadManagerId = _stmt.getLong(_columnIndexOfDownloadManagerId)
          val _tmpDownloadStatus: String
          _tmpDownloadStatus = _stmt.getText(_columnIndexOfDownloadStatus)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpFileSizeFormatted: String?
          if (_stmt.isNull(_columnIndexOfFileSizeFormatted)) {
            _tmpFileSizeFormatted = null
          } else {
            _tmpFileSizeFormatted = _stmt.getText(_columnIndexOfFileSizeFormatted)
          }
          val _tmpSubtitlePath: String?
          if (_stmt.isNull(_columnIndexOfSubtitlePath)) {
            _tmpSubtitlePath = null
          } else {
            _tmpSubtitlePath = _stmt.getText(_columnIndexOfSubtitlePath)
          }
          val _tmpSubtitlesJson: String?
          if (_stmt.isNull(_columnIndexOfSubtitlesJson)) {
            _tmpSubtitlesJson = null
          } else {
            _tmpSubtitlesJson = _stmt.getText(_columnIndexOfSubtitlesJson)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          // The constructor call is positional, and its eighteen arguments follow the same order
          // as the insert column list.
          _item = DownloadEntity(_tmpId,_tmpTmdbId,_tmpMediaType,_tmpTitle,_tmpPosterPath,_tmpBackdropPath,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpStreamUrl,_tmpMimeType,_tmpQualityLabel,_tmpDownloadManagerId,_tmpDownloadStatus,_tmpFilePath,_tmpFileSizeFormatted,_tmpSubtitlePath,_tmpSubtitlesJson,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the downloads for one tmdbId, newest first; an unknown id emits an empty list. Because
   * the flow watches the whole downloads table, writes for other titles also trigger a re-run,
   * even when this title's rows did not change.
   */
  public override fun getDownloadsForMedia(tmdbId: Long): Flow<List<DownloadEntity>> {
    val _sql: String = "SELECT * FROM downloads WHERE tmdbId = ? ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("downloads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The tmdbId is captured from the call and bound again on every re-run of the query.
        _stmt.bindLong(_argIndex, tmdbId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTmdbId: Int = getColumnIndexOrThrow(_stmt, "tmdbId")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfBackdropPath: Int = getColumnIndexOrThrow(_stmt, "backdropPath")
        val _columnIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfQualityLabel: Int = getColumnIndexOrThrow(_stmt, "qualityLabel")
        val _columnIndexOfDownloadManagerId: Int = getColumnIndexOrThrow(_stmt, "downloadManagerId")
        val _columnIndexOfDownloadStatus: Int = getColumnIndexOrThrow(_stmt, "downloadStatus")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfFileSizeFormatted: Int = getColumnIndexOrThrow(_stmt, "fileSizeFormatted")
        val _columnIndexOfSubtitlePath: Int = getColumnIndexOrThrow(_stmt, "subtitlePath")
        val _columnIndexOfSubtitlesJson: Int = getColumnIndexOrThrow(_stmt, "subtitlesJson")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<DownloadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTmdbId: Long
          _tmpTmdbId = _stmt.getLong(_columnIndexOfTmdbId)
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPosterPath: String?
          if (_stmt.isNull(_columnIndexOfPosterPath)) {
            _tmpPosterPath = null
          } else {
            _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          }
          val _tmpBackdropPath: String?
          if (_stmt.isNull(_columnIndexOfBackdropPath)) {
            _tmpBackdropPath = null
          } else {
            _tmpBackdropPath = _stmt.getText(_columnIndexOfBackdropPath)
          }
          val _tmpSeasonNumber: Int
          _tmpSeasonNumber = _stmt.getLong(_columnIndexOfSeasonNumber).toInt()
          val _tmpEpisodeNumber: Int
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpQualityLabel: String
          _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel)
          val _tmpDownloadManagerId: Long
          _tmpDownloadManagerId = _stmt.getLong(_columnIndexOfDownloadManagerId)
          val _tmpDownloadStatus: String
          _tmpDownloadStatus = _stmt.getText(_columnIndexOfDownloadStatus)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpFileSizeFormatted: String?
          if (_stmt.isNull(_columnIndexOfFileSizeFormatted)) {
            _tmpFileSizeFormatted = null
          } else {
            _tmpFileSizeFormatted = _stmt.getText(_columnIndexOfFileSizeFormatted)
          }
          val _tmpSubtitlePath: String?
          if (_stmt.isNull(_columnIndexOfSubtitlePath)) {
            _tmpSubtitlePath = null
          } else {
            _tmpSubtitlePath = _stmt.getText(_columnIndexOfSubtitlePath)
          }
          val _tmpSubtitlesJson: String?
          if (_stmt.isNull(_columnIndexOfSubtitlesJson)) {
            _tmpSubtitlesJson = null
          } else {
            _tmpSubtitlesJson = _stmt.getText(_columnIndexOfSubtitlesJson)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = DownloadEntity(_tmpId,_tmpTmdbId,_tmpMediaType,_tmpTitle,_tmpPosterPath,_tmpBackdropPath,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpStreamUrl,_tmpMimeType,_tmpQualityLabel,_tmpDownloadManagerId,_tmpDownloadStatus,_tmpFilePath,_tmpFileSizeFormatted,_tmpSubtitlePath,_tmpSubtitlesJson,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads one download by id, once, and returns null when no row has that id.
   */
  public override suspend fun getDownloadById(downloadId: Long): DownloadEntity? {
    val _sql: String = "SELECT * FROM downloads WHERE id = ? LIMIT 1"
    // performSuspending(__db, true, false) uses a read-only connection with no transaction, the
    // same as getMediaItem.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, downloadId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTmdbId: Int = getColumnIndexOrThrow(_stmt, "tmdbId")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPosterPath: Int = getColumnIndexOrThrow(_stmt, "posterPath")
        val _columnIndexOfBackdropPath: Int = getColumnIndexOrThrow(_stmt, "backdropPath")
        val _columnIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
        val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
        val _columnIndexOfStreamUrl: Int = getColumnIndexOrThrow(_stmt, "streamUrl")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfQualityLabel: Int = getColumnIndexOrThrow(_stmt, "qualityLabel")
        val _columnIndexOfDownloadManagerId: Int = getColumnIndexOrThrow(_stmt, "downloadManagerId")
        val _columnIndexOfDownloadStatus: Int = getColumnIndexOrThrow(_stmt, "downloadStatus")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfFileSizeFormatted: Int = getColumnIndexOrThrow(_stmt, "fileSizeFormatted")
        val _columnIndexOfSubtitlePath: Int = getColumnIndexOrThrow(_stmt, "subtitlePath")
        val _columnIndexOfSubtitlesJson: Int = getColumnIndexOrThrow(_stmt, "subtitlesJson")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        // Null when the id is unknown, for example after deleteDownload removed the row.
        val _result: DownloadEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTmdbId: Long
          _tmpTmdbId = _stmt.getLong(_columnIndexOfTmdbId)
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPosterPath: String?
          if (_stmt.isNull(_columnIndexOfPosterPath)) {
            _tmpPosterPath = null
          } else {
            _tmpPosterPath = _stmt.getText(_columnIndexOfPosterPath)
          }
          val _tmpBackdropPath: String?
          if (_stmt.isNull(_columnIndexOfBackdropPath)) {
            _tmpBackdropPath = null
          } else {
            _tmpBackdropPath = _stmt.getText(_columnIndexOfBackdropPath)
          }
          val _tmpSeasonNumber: Int
          _tmpSeasonNumber = _stmt.getLong(_columnIndexOfSeasonNumber).toInt()
          val _tmpEpisodeNumber: Int
          _tmpEpisodeNumber = _stmt.getLong(_columnIndexOfEpisodeNumber).toInt()
          val _tmpStreamUrl: String
          _tmpStreamUrl = _stmt.getText(_columnIndexOfStreamUrl)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpQualityLabel: String
          _tmpQualityLabel = _stmt.getText(_columnIndexOfQualityLabel)
          val _tmpDownloadManagerId: Long
          _tmpDownloadManagerId = _stmt.getLong(_columnIndexOfDownloadManagerId)
          val _tmpDownloadStatus: String
          _tmpDownloadStatus = _stmt.getText(_columnIndexOfDownloadStatus)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpFileSizeFormatted: String?
          if (_stmt.isNull(_columnIndexOfFileSizeFormatted)) {
            _tmpFileSizeFormatted = null
          } else {
            _tmpFileSizeFormatted = _stmt.getText(_columnIndexOfFileSizeFormatted)
          }
          val _tmpSubtitlePath: String?
          if (_stmt.isNull(_columnIndexOfSubtitlePath)) {
            _tmpSubtitlePath = null
          } else {
            _tmpSubtitlePath = _stmt.getText(_columnIndexOfSubtitlePath)
          }
          val _tmpSubtitlesJson: String?
          if (_stmt.isNull(_columnIndexOfSubtitlesJson)) {
            _tmpSubtitlesJson = null
          } else {
            _tmpSubtitlesJson = _stmt.getText(_columnIndexOfSubtitlesJson)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          // The arguments follow the same order as the column list of the downloads insert.
          _result = DownloadEntity(_tmpId,_tmpTmdbId,_tmpMediaType,_tmpTitle,_tmpPosterPath,_tmpBackdropPath,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpStreamUrl,_tmpMimeType,_tmpQualityLabel,_tmpDownloadManagerId,_tmpDownloadStatus,_tmpFilePath,_tmpFileSizeFormatted,_tmpSubtitlePath,_tmpSubtitlesJson,_tmpTimestamp)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the media_items row for tmdbId only when no list still claims it, meaning all three
   * flags must be 0.
   */
  public override suspend fun cleanOrphan(tmdbId: Long): Unit {
    // For example, with isFavorite = 0, isWatchlist = 1 and isRecentlyWatched = 0, the WHERE
    // clause fails and the row stays; once the watchlist flag has been saved as 0, the same call
    // removes it. An id with no row deletes nothing and raises no error.
    val _sql: String = "DELETE FROM media_items WHERE tmdbId = ? AND isFavorite = 0 AND isWatchlist = 0 AND isRecentlyWatched = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tmdbId)
        // A DELETE produces no result rows, so a single step executes it in full and its return
        // value is not needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row whose query equals the given text as SQL = compares it, so repeated entries
   * of the same query all go at once.
   */
  public override suspend fun deleteSearchQuery(query: String): Unit {
    val _sql: String = "DELETE FROM search_history WHERE query = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        // The text is bound as a parameter, so quotes or other SQL characters in the query are
        // matched literally.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties search_history, after which the search history flow emits an empty list.
   */
  public override suspend fun clearSearchHistory(): Unit {
    val _sql: String = "DELETE FROM search_history"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps the newest rows by timestamp (ties by id) and deletes the rest. The limit is a bound
   * parameter.
   */
  public override suspend fun deleteOldSearchHistory(limit: Int): Unit {
    // Example with limit 15 and 20 rows: the subquery picks the 15 newest ids, and the other 5
    // rows are deleted. A limit of 0 selects no ids and deletes every row. A negative limit means
    // no limit in SQLite, so nothing is deleted.
    val _sql: String = "DELETE FROM search_history WHERE id NOT IN (SELECT id FROM search_history ORDER BY timestamp DESC, id DESC LIMIT ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Int limit is widened to Long for binding.
        _stmt.bindLong(_argIndex, limit.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the status and file path of one download id, and the other columns keep their values. A
   * null filePath writes NULL and so clears any path saved earlier; an unknown id changes nothing.
   */
  public override suspend fun updateDownloadStatus(
    downloadId: Long,
    status: String,
    filePath: String?,
  ): Unit {
    val _sql: String = "UPDATE downloads SET downloadStatus = ?, filePath = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        // Placeholders are bound in the order they appear in the SQL: status, then filePath, then
        // the id in the WHERE clause.
        _argIndex = 2
        if (filePath == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, filePath)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, downloadId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the status, file path and both subtitle fields of one download id in a single statement.
   * Each null argument stores NULL, so passing null for subtitlesJson erases any subtitle data
   * saved before rather than keeping it.
   */
  public override suspend fun updateDownloadCompleted(
    downloadId: Long,
    status: String,
    filePath: String?,
    subtitlePath: String?,
    subtitlesJson: String?,
  ): Unit {
    val _sql: String = "UPDATE downloads SET downloadStatus = ?, filePath = ?, subtitlePath = ?, subtitlesJson = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        if (filePath == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, filePath)
        }
        _argIndex = 3
        if (subtitlePath == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, subtitlePath)
        }
        _argIndex = 4
        if (subtitlesJson == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, subtitlesJson)
        }
        // Index 5 is the WHERE id, after the four SET values.
        _argIndex = 5
        _stmt.bindLong(_argIndex, downloadId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces only fileSizeFormatted for one download id. The string is stored exactly as given and
   * no number is parsed from it.
   */
  public override suspend fun updateDownloadFileSize(downloadId: Long, fileSize: String): Unit {
    val _sql: String = "UPDATE downloads SET fileSizeFormatted = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, fileSize)
        _argIndex = 2
        _stmt.bindLong(_argIndex, downloadId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one download row by id. Only the row is deleted; nothing here touches the file at
   * filePath.
   */
  public override suspend fun deleteDownload(downloadId: Long): Unit {
    val _sql: String = "DELETE FROM downloads WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, downloadId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every download row for one tmdbId and leaves the media_items rows as they are.
   */
  public override suspend fun deleteDownloadsForMedia(tmdbId: Long): Unit {
    val _sql: String = "DELETE FROM downloads WHERE tmdbId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tmdbId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters returns an empty list because every column here maps to a plain SQLite
   * type through the explicit bind and get calls above, with no type converter involved.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
